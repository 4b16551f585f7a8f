/*
 * Writes the mute flag into the shared call state and leaves the other fields unchanged.
 */
package com.cymevio.android.service.call

import kotlinx.coroutines.flow.update

class MuteStateUpdater(
    private val callManager: CallManagerImpl
) {
    suspend operator fun invoke(muted: Boolean) {
        callManager._callState.update { it.copy(isMuted = muted) }
    }
}
