// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final dev.onvoid.webrtc.media.MediaStreamTrack track;
    private volatile boolean disposed;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        this.track = track;
    }

    static MediaStreamTrack wrap(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        if (track == null) {
            return null;
        }
        return VIDEO_TRACK_KIND.equals(track.getKind()) ? new VideoTrack(track) : new AudioTrack(track);
    }

    public String id() {
        checkNotDisposed();
        return track.getId();
    }

    public String kind() {
        checkNotDisposed();
        return track.getKind();
    }

    public boolean enabled() {
        checkNotDisposed();
        return track.isEnabled();
    }

    /** Whether the state changed, as Android's setEnabled. */
    public boolean setEnabled(boolean enable) {
        checkNotDisposed();
        boolean changed = track.isEnabled() != enable;
        track.setEnabled(enable);
        return changed;
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
        try {
            track.dispose();
        } catch (Error stillReferenced) {
            // webrtc-java has dropped its reference but others (a sender, the peer connection) still
            // hold the native object; Android's dispose() likewise only drops the reference.
            if (!String.valueOf(stillReferenced.getMessage()).startsWith("Native object was not deleted")) {
                throw stillReferenced;
            }
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
