/*
 * Passes the domain logger's three levels to android.util.Log, adding the throwable to the log
 * call only when one is given.
 */
package com.cymevio.android.util.log

import android.util.Log
import com.cymevio.android.domain.log.Logger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * [Logger] on android.util.Log: info, warn and error go to the matching log priority.
 */
@Singleton
class AndroidLogger @Inject constructor() : Logger {

    override fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    /**
     * For warn and error alike, a null throwable picks the two-argument Log call; otherwise the
     * three-argument call carries it.
     */
    override fun warn(tag: String, message: String, throwable: Throwable?) {
        if (throwable == null) Log.w(tag, message) else Log.w(tag, message, throwable)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        if (throwable == null) Log.e(tag, message) else Log.e(tag, message, throwable)
    }
}
