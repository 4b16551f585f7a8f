/*
 * Turns raw accelerometer readings into debounced shake callbacks. SettingsScreen registers it
 * while it is composed and uses each shake to reveal the diagnostics row. The clock can be
 * injected, so the debounce can be driven by a fixed time source.
 */
package com.cymevio.android.presentation.screens.settings

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Calls [onShake] when the accelerometer reads more than [SHAKE_THRESHOLD_G] g, at most once per
 * [SHAKE_DEBOUNCE_MS].
 */
internal class ShakeDetector(
    private val onShake: () -> Unit,
    private val clock: () -> Long = System::currentTimeMillis
) : SensorEventListener {
    private var lastShakeAt = 0L

    override fun onSensorChanged(event: SensorEvent) {
        // Ignores events from other sensors and readings with fewer than three axes.
        if (event.sensor?.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH
        val gZ = event.values[2] / SensorManager.GRAVITY_EARTH
        // This is the total acceleration in g. At rest a phone reads about 1 g, for example (0, 0,
        // 9.81) gives 1.0, so only motion above 2.7 g counts.
        val gForce = sqrt(gX * gX + gY * gY + gZ * gZ)
        if (gForce <= SHAKE_THRESHOLD_G) return
        val now = clock()
        // lastShakeAt starts at 0, and dropped shakes do not move it. Shakes at 1000, 1300 and
        // 1600 ms fire at 1000 and 1600 only.
        if (now - lastShakeAt < SHAKE_DEBOUNCE_MS) return
        lastShakeAt = now
        onShake()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        const val SHAKE_THRESHOLD_G = 2.7f
        const val SHAKE_DEBOUNCE_MS = 500L
    }
}
