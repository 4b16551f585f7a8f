package com.cymevio.android.service.webrtc.audio

/**
 * Output routes a call's audio can take. [EXTERNAL] is an output the system picked that the app
 * does not select itself (e.g. USB audio or a hearing aid).
 */
enum class AudioRoute {
    EARPIECE,
    SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH,
    EXTERNAL
}
