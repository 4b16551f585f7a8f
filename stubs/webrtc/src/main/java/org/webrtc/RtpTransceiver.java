// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;

public class RtpTransceiver {

    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    private final RTCRtpTransceiver transceiver;

    RtpTransceiver(RTCRtpTransceiver transceiver) {
        this.transceiver = transceiver;
    }

    /** Read from the receiver's track kind, which webrtc-java always sets. */
    public MediaStreamTrack.MediaType getMediaType() {
        MediaStreamTrack track = getReceiver().track();
        if (track == null) {
            return null;
        }
        return MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    /**
     * Here each call, for sender and receiver alike, builds a new wrapper; Android's
     * RtpTransceiver returns one cached object each time.
     */
    public RtpSender getSender() {
        return new RtpSender(transceiver.getSender());
    }

    public RtpReceiver getReceiver() {
        return new RtpReceiver(transceiver.getReceiver());
    }

    public RtpTransceiverDirection getDirection() {
        return RtpTransceiverDirection.valueOf(transceiver.getDirection().name());
    }

    public boolean setDirection(RtpTransceiverDirection direction) {
        try {
            transceiver.setDirection(RTCRtpTransceiverDirection.valueOf(direction.name()));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
