// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java); no camera feeds it.
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class VideoSource {
    final CustomVideoSource source;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource(CustomVideoSource source) {
        this.source = source;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        try {
            source.dispose();
        } catch (Error stillReferenced) {
            // webrtc-java has dropped its reference but others (a sender, the peer connection) still
            // hold the native object; Android's dispose() likewise only drops the reference.
            if (!String.valueOf(stillReferenced.getMessage()).startsWith("Native object was not deleted")) {
                throw stillReferenced;
            }
        }
    }
}
