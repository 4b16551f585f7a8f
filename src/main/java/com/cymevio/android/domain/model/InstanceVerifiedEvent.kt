/*
 * Pairs an alias with an instance name; create returns null for an empty alias or a name whose
 * length differs from PeerIdFormat.INSTANCE_NAME_LENGTH.
 */
package com.cymevio.android.domain.model

import com.cymevio.android.domain.signaling.PeerIdFormat

data class InstanceVerifiedEvent(val alias: String, val instanceName: String) {
    companion object {
        fun create(alias: String, instanceName: String): InstanceVerifiedEvent? {
            if (alias.isEmpty() || instanceName.length != PeerIdFormat.INSTANCE_NAME_LENGTH) return null
            return InstanceVerifiedEvent(alias, instanceName)
        }
    }
}
