package com.cymevio.android.service.call

/** Call module-local exception for typed operational errors. */
class CallException(message: String, cause: Throwable? = null) : Exception(message, cause)
