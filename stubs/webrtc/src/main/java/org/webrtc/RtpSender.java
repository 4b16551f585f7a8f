// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpSendParameters;
import dev.onvoid.webrtc.RTCRtpSender;

public class RtpSender {
    private final RTCRtpSender sender;

    RtpSender(RTCRtpSender sender) {
        this.sender = sender;
    }

    public MediaStreamTrack track() {
        return MediaStreamTrack.wrap(sender.getTrack());
    }

    /**
     * takeOwnership is ignored in this stub; Android's RtpSender disposes an owned track itself
     * later.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        try {
            sender.replaceTrack(track == null ? null : track.track);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public RtpParameters getParameters() {
        RTCRtpSendParameters parameters = sender.getParameters();
        return parameters == null ? null : new RtpParameters(parameters);
    }

    public boolean setParameters(RtpParameters parameters) {
        try {
            sender.setParameters(parameters.toNative());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
