/*
 * Tagged logging contract whose warn and error calls may omit the throwable, which defaults to
 * null.
 */
package com.cymevio.android.domain.log

/**
 * Logger abstraction.
 */
interface Logger {
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String, throwable: Throwable? = null)
    fun error(tag: String, message: String, throwable: Throwable? = null)
}
