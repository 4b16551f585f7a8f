/*
 * Builds an AuditorDeviceInfo from fixed app version strings plus the OS release and device model
 * read from Build. The class and current are open, so a subclass can return other values.
 */
package com.cymevio.android.service.auditor

import android.os.Build
import com.cymevio.android.domain.model.auditor.AuditorDeviceInfo
import javax.inject.Inject
import javax.inject.Singleton

/** Fabrica ambiental de [AuditorDeviceInfo]; la domain layer nunca importa `android.os.Build`. */
@Singleton
open class AuditorDeviceInfoFactory @Inject constructor(
) {
    open fun current(): AuditorDeviceInfo {
        return AuditorDeviceInfo(
            appVersion = "1.1",
            buildNumber = "5",
            osVersion = "Android ${Build.VERSION.RELEASE}",
            deviceModel = Build.MODEL,
        )
    }
}
