package com.cymevio.android.service.messaging

/**
 * Exception thrown by messaging operations.
 */
class MessagingException(message: String, cause: Throwable? = null) : Exception(message, cause)
