package com.cymevio.android.service.messaging

/**
 * Exception thrown when messaging protocol operations fail.
 */
class MessagingProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
