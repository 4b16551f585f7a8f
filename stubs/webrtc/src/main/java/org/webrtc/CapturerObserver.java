// Stand-in (device) for org.webrtc on the JVM: no camera delivers frames, so it has no members.
package org.webrtc;

public interface CapturerObserver {
}
