/*
 * Exposes call and picture-in-picture state to an ongoing-call bar and forwards its button
 * actions. The flows are passed straight through from CallManager and PictureInPictureController,
 * so this ViewModel holds no state of its own.
 */
package com.cymevio.android.presentation.screens.call

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.presentation.state.PictureInPictureController
import com.cymevio.android.service.call.CallManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OngoingCallBarViewModel @Inject constructor(
    private val callManager: CallManager,
    private val pictureInPictureController: PictureInPictureController
) : ViewModel() {

    val callState: StateFlow<CallState> = callManager.callState
    val callMinimized: StateFlow<Boolean> = pictureInPictureController.callMinimized
    val isInPipMode: StateFlow<Boolean> = pictureInPictureController.isInPipMode
    val callActivityAlive: StateFlow<Boolean> = pictureInPictureController.callActivityAlive

    fun onToggleMute() {
        callManager.toggleMute()
    }

    fun requestReturnToCall() {
        pictureInPictureController.requestReturnToCall()
    }

    fun onEndCall() {
        // Ending the call runs in viewModelScope, so this returns at once and the work is
        // cancelled if the ViewModel is cleared.
        viewModelScope.launch { callManager.endCall() }
    }
}
