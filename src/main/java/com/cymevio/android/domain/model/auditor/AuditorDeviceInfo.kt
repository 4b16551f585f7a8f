package com.cymevio.android.domain.model.auditor

internal data class AuditorDeviceInfo(
    val appVersion: String,
    val buildNumber: String,
    val osVersion: String,
    val deviceModel: String,
)
