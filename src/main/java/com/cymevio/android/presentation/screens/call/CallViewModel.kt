package com.cymevio.android.presentation.screens.call

import android.graphics.Rect
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.domain.model.ConnectionQuality
import com.cymevio.android.domain.model.PiPEligibility
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.presentation.state.PictureInPictureController
import com.cymevio.android.service.call.CallException
import com.cymevio.android.service.call.CallManager
import com.cymevio.android.service.webrtc.CallQualityMonitor
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.VideoTrack

private const val TAG = "CallViewModel"

/**
 * State and actions of the call screen. The call itself lives in [CallManager]; this ViewModel
 * mirrors its state into [CallUiState] and forwards the screen's buttons to it.
 *
 * The activity's intent extras arrive through [SavedStateHandle]: `contactId`, `hasVideo` and
 * `isIncoming`. An outgoing call is placed once, when the screen opens with a contact and no call
 * is in progress; an incoming call waits for [onAcceptCall].
 */
@HiltViewModel
class CallViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val callManager: CallManager,
    private val contactRepository: ContactRepository,
    private val peerConnectionFactoryProvider: PeerConnectionFactoryProvider,
    private val callQualityMonitor: CallQualityMonitor,
    private val pictureInPictureController: PictureInPictureController,
) : ViewModel() {

    private val contactId: String? = savedStateHandle.get<String>(KEY_CONTACT_ID)
    private val requestedVideo: Boolean = savedStateHandle.get<Boolean>(KEY_HAS_VIDEO) ?: false
    private val isIncoming: Boolean = savedStateHandle.get<Boolean>(KEY_IS_INCOMING) ?: false

    private val _uiState = MutableStateFlow(CallUiState(hasVideo = requestedVideo, isVideoEnabled = requestedVideo))
    val uiState: StateFlow<CallUiState> = _uiState.asStateFlow()

    val remoteVideoTrack: StateFlow<VideoTrack?> = callManager.remoteVideoTrack
    val localVideoTrack: StateFlow<VideoTrack?> = callManager.localVideoTrack
    val connectionQuality: StateFlow<ConnectionQuality> = callQualityMonitor.connectionQuality
    val pipEligibility: StateFlow<PiPEligibility> = callManager.pipEligibility
    val isInPipMode: StateFlow<Boolean> = pictureInPictureController.isInPipMode

    /** Shared EGL context for the local and remote renderers. */
    val eglContext: EglBase.Context
        get() = peerConnectionFactoryProvider.getEglBase().eglBaseContext

    /** Contact name from the repository; the call's own alias is used until it is known. */
    @Volatile
    private var contactName: String? = null

    init {
        viewModelScope.launch {
            callManager.callState.collect { state -> applyCallState(state) }
        }
        viewModelScope.launch {
            callManager.unavailableCallEvents.collect { event ->
                if (contactId == null || event.contactId == contactId) {
                    _uiState.update { it.copy(unavailableEvent = event.reason) }
                }
            }
        }
        contactId?.let { id ->
            viewModelScope.launch {
                contactName = runCatching { contactRepository.getContact(id)?.displayName }.getOrNull()
                contactName?.let { name -> _uiState.update { it.copy(contactName = name) } }
            }
            if (!isIncoming && !callManager.callState.value.isActive) {
                viewModelScope.launch { startOutgoingCall(id) }
            }
        }
    }

    private fun applyCallState(state: CallState) {
        // An outgoing call starts while the manager is still IDLE: the screen keeps its own
        // CONNECTING until the manager moves. Every other status is the manager's.
        val waitingForCall = state.status == CallStatus.IDLE && _uiState.value.callStatus == CallStatus.CONNECTING
        _uiState.update {
            if (waitingForCall) {
                it.copy(contactName = contactName ?: it.contactName)
            } else {
                it.copy(
                    contactName = contactName ?: state.remoteDisplayName ?: it.contactName,
                    callStatus = state.status,
                    duration = state.duration,
                    hasVideo = state.hasVideo,
                    isMuted = state.isMuted,
                    isSpeakerOn = state.isSpeakerOn,
                    isVideoEnabled = state.hasVideo,
                    isRemoteVideoEnabled = state.isRemoteVideoEnabled,
                )
            }
        }
    }

    private suspend fun startOutgoingCall(id: String) {
        try {
            callManager.initiateOutgoingCall(id, requestedVideo)
        } catch (e: CallException) {
            Log.w(TAG, "Outgoing call failed: ${e.message}")
            _uiState.update { it.copy(callStatus = CallStatus.ENDED) }
        }
    }

    fun onAcceptCall() {
        viewModelScope.launch {
            try {
                callManager.acceptIncomingCall(_uiState.value.hasVideo)
            } catch (e: CallException) {
                Log.w(TAG, "Accepting the call failed: ${e.message}")
            }
        }
    }

    fun onDeclineCall() {
        viewModelScope.launch { callManager.declineIncomingCall() }
    }

    fun onEndCall() {
        viewModelScope.launch { callManager.endCall() }
    }

    fun onToggleMute() = callManager.toggleMute()

    fun onToggleSpeaker() = callManager.toggleSpeaker()

    fun onToggleVideo() = callManager.toggleVideo()

    fun onSwitchCamera() = callManager.switchCamera()

    /** Asks the activity to enter picture-in-picture; it checks eligibility. */
    fun onEnterPip() = pictureInPictureController.requestEnterPip()

    fun onRemoteVideoBoundsChanged(bounds: Rect) = pictureInPictureController.setRemoteVideoBounds(bounds)

    fun clearUnavailableEvent() {
        _uiState.update { it.copy(unavailableEvent = null) }
    }

    private companion object {
        // The extras CallActivity.createIntent writes.
        const val KEY_CONTACT_ID = "contactId"
        const val KEY_HAS_VIDEO = "hasVideo"
        const val KEY_IS_INCOMING = "isIncoming"
    }
}
