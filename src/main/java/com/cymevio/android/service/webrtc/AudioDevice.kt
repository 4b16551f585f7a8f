/*
 * Lists four audio device kinds as a plain enum with no behavior.
 */
package com.cymevio.android.service.webrtc

enum class AudioDevice {
    EARPIECE,
    SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH
}
