// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java); no microphone is opened.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
    final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        this.source = source;
    }

    /** webrtc-java releases the source with its track. */
    public void dispose() {
    }
}
