// Stand-in (device) for org.webrtc on the JVM: no frames are delivered to sinks, so it has no members.
package org.webrtc;

public interface VideoSink {
}
