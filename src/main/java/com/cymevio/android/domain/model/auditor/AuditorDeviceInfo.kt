/*
 * Plain holder of app and device version strings, with no Serializable annotation.
 */
package com.cymevio.android.domain.model.auditor

data class AuditorDeviceInfo(
    val appVersion: String,
    val buildNumber: String,
    val osVersion: String,
    val deviceModel: String,
)
