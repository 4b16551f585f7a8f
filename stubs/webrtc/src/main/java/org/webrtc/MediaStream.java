// Stand-in for org.webrtc on the JVM: handed to PeerConnection.Observer; the code reads nothing from it.
package org.webrtc;

public class MediaStream {
    MediaStream() {
    }
}
