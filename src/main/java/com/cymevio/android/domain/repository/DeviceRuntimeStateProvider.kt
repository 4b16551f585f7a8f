/*
 * Exposes two device runtime readings, each nullable, so callers must handle null.
 */
package com.cymevio.android.domain.repository

interface DeviceRuntimeStateProvider {
    fun secondsSinceForeground(): Long?
    fun isPowerSaveMode(): Boolean?
}
