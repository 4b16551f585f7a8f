// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

public class RtpReceiver {
    private final RTCRtpReceiver receiver;

    RtpReceiver(RTCRtpReceiver receiver) {
        this.receiver = receiver;
    }

    public MediaStreamTrack track() {
        return MediaStreamTrack.wrap(receiver.getTrack());
    }
}
