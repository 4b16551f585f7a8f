/*
 * Exception carrying a required message and an optional cause, both passed to the base Exception.
 */
package com.cymevio.android.domain.signaling

class SignalingException(
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause)
