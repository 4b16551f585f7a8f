// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

/** Called on a webrtc-java thread. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
