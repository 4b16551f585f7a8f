// Stand-in (device) for org.webrtc on the JVM: hardware codecs do not exist here; webrtc-java uses its own.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
