/*
 * A step outcome is Ok, Skipped, or Failed with a FailureClass, and it is encoded by a custom
 * serializer rather than the generated one.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.Serializable

@Serializable(with = VerificationStepResultSerializer::class)
sealed class VerificationStepResult {
    data object Ok : VerificationStepResult()
    data object Skipped : VerificationStepResult()

    data class Failed(val cause: FailureClass) : VerificationStepResult()
}
