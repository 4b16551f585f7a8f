// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import java.util.Locale;
import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(dev.onvoid.webrtc.RTCStats stats) {
        // INBOUND_RTP -> "inbound-rtp", CANDIDATE_PAIR -> "candidate-pair", as the W3C names them
        this.type = stats.getType().name().toLowerCase(Locale.ROOT).replace('_', '-');
        this.members = stats.getAttributes();
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
