// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java); sinks get no frames.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        super(track);
    }

    /** Renderers are device stand-ins, so no frames are handed to them. */
    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
