/*
 * Progress event for one instance name; create returns null when the name is null or blank.
 */
package com.cymevio.android.domain.model

data class InstancePeerProgressEvent(val instanceName: String) {
    companion object {
        fun create(instanceName: String?): InstancePeerProgressEvent? =
            if (instanceName.isNullOrBlank()) null else InstancePeerProgressEvent(instanceName)
    }
}
