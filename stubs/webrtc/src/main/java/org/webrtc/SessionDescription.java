// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {

    public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    RTCSessionDescription toNative(String sdp) {
        // Sends the sdp argument, not description; webrtc-java names the provisional answer
        // PR_ANSWER.
        return new RTCSessionDescription(RTCSdpType.valueOf(type.name().replace("PRANSWER", "PR_ANSWER")), sdp);
    }

    static SessionDescription fromNative(RTCSessionDescription description) {
        return new SessionDescription(
                Type.valueOf(description.sdpType.name().replace("PR_ANSWER", "PRANSWER")), description.sdp);
    }
}
