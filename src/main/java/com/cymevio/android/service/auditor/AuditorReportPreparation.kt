package com.cymevio.android.service.auditor

/**
 * Outcome of [AuditorReporting.prepareReport]: either the built report ready to share, or the reason
 * there is nothing to share.
 */
sealed class AuditorReportPreparation {

    /** Report bytes plus the recipient and lock flag to hand to the email chooser. */
    data class Ready(
        val payload: ByteArray,
        /** Recipient e-mail address. */
        val recipient: String,
        /** Build-time `auditorRecipientLocked` flag, captured together with [recipient]. */
        val lockRecipient: Boolean,
    ) : AuditorReportPreparation() {

        // `ByteArray` has reference equality by default, so the payload is compared by content.
        override fun equals(other: Any?): Boolean = this === other ||
            (other is Ready && recipient == other.recipient && lockRecipient == other.lockRecipient &&
                payload.contentEquals(other.payload))

        /**
         * Must stay consistent with equals: Ready values with the same payload bytes, recipient
         * and flag hash alike because contentHashCode is used instead of the array's identity
         * hash. Any field added to equals must be folded in here too.
         */
        override fun hashCode(): Int =
            (recipient.hashCode() * 31 + lockRecipient.hashCode()) * 31 + payload.contentHashCode()
    }

    /** No attempts are recorded, so there is nothing to send. */
    data object NoDataToSubmit : AuditorReportPreparation()

    /** The recipient is blank. */
    data object RecipientNotConfigured : AuditorReportPreparation()

    /** Assembling or encoding the report failed. */
    data object SerializationFailed : AuditorReportPreparation()
}
