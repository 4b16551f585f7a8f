package com.cymevio.android.service.identity

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Catches any exception that escapes from coroutines launched in [CodeRotationService]'s
 * scope. Non-cancellation exceptions are logged instead of crashing the app.
 */
internal class CodeRotationExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val service: CodeRotationService,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation is how scope jobs normally stop, so it is ignored. Any other throwable is
        // only logged here and not rethrown.
        if (exception !is CancellationException) {
            service.logWarn("uncaught exception in scope.launch: ${exception.message}", exception)
        }
    }
}
