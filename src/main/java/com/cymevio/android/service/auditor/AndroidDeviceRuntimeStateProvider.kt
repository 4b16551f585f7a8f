/*
 * Reports how many seconds have passed since the app process last entered the foreground, and
 * whether the device is in power-save mode. initialize must be called to register with the process
 * lifecycle. Until onStart fires after that, secondsSinceForeground returns null.
 */
package com.cymevio.android.service.auditor

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.cymevio.android.domain.repository.DeviceRuntimeStateProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidDeviceRuntimeStateProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) : DeviceRuntimeStateProvider, DefaultLifecycleObserver {

    /**
     * -1 means the process has not been seen in the foreground yet. The field is volatile because
     * lifecycle callbacks write it and other threads may read it.
     */
    @Volatile private var lastForegroundElapsedMillis: Long = -1L
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    fun initialize() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        lastForegroundElapsedMillis = SystemClock.elapsedRealtime()
    }

    override fun secondsSinceForeground(): Long? {
        val last = lastForegroundElapsedMillis
        if (last < 0L) return null
        // Elapsed realtime keeps counting during sleep and ignores wall-clock changes. Integer
        // division truncates, so 2,999 ms gives 2 seconds.
        return ((SystemClock.elapsedRealtime() - last) / 1000L).coerceAtLeast(0L)
    }

    /**
     * Null when the power service is unavailable.
     */
    override fun isPowerSaveMode(): Boolean? = powerManager?.isPowerSaveMode
}
