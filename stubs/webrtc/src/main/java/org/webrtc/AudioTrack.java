// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        super(track);
    }
}
