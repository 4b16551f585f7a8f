// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java); audio runs on a dummy device.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class PeerConnectionFactory {

    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            /**
             * The flag is ignored; Android would start its internal tracer.
             */
            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** webrtc-java loads its native library when the first factory is built. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Both codec factories are ignored here; webrtc-java's own codecs are used.
         */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    // No sound server runs, so the factory gets webrtc-java's dummy audio device.
    private final AudioDeviceModule audioDeviceModule = new AudioDeviceModule(AudioLayer.kDummyAudio);
    private final dev.onvoid.webrtc.PeerConnectionFactory factory =
            new dev.onvoid.webrtc.PeerConnectionFactory(audioDeviceModule);

    private PeerConnectionFactory() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return PeerConnection.create(factory, rtcConfig, observer);
    }

    /**
     * Only these four keys are read, and each is on only when its mandatory value is exactly
     * "true".
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        AudioOptions options = new AudioOptions();
        options.echoCancellation = constraints.isTrue("echoCancellation");
        options.autoGainControl = constraints.isTrue("autoGainControl");
        options.noiseSuppression = constraints.isTrue("noiseSuppression");
        options.highpassFilter = constraints.isTrue("highpassFilter");
        return new AudioSource(factory.createAudioSource(options));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.source));
    }

    /** A source that no camera feeds (cameras are device stand-ins). */
    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(new CustomVideoSource());
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(factory.createVideoTrack(id, source.source));
    }
}
