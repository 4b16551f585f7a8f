package com.cymevio.android.domain.model

data class InstanceVerifiedEvent(val alias: String, val instanceName: String) {
    companion object {
        fun create(alias: String, instanceName: String): InstanceVerifiedEvent? {
            // Rejects an empty alias or a name not exactly 64 characters.
            if (alias.isEmpty() || instanceName.length != 64) return null
            return InstanceVerifiedEvent(alias, instanceName)
        }
    }
}
