// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap = new LinkedHashMap<>();

    RTCStatsReport(dev.onvoid.webrtc.RTCStatsReport report) {
        for (Map.Entry<String, dev.onvoid.webrtc.RTCStats> entry : report.getStats().entrySet()) {
            statsMap.put(entry.getKey(), new RTCStats(entry.getValue()));
        }
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
