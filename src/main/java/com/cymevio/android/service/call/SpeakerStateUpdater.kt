/*
 * Writes the speaker flag into the shared call state and leaves the other fields unchanged.
 */
package com.cymevio.android.service.call

import kotlinx.coroutines.flow.update

class SpeakerStateUpdater(
    private val callManager: CallManagerImpl
) {
    suspend operator fun invoke(speakerOn: Boolean) {
        callManager._callState.update { it.copy(isSpeakerOn = speakerOn) }
    }
}
