// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpSendParameters;
import java.util.ArrayList;
import java.util.List;

/** Only the encodings' maxBitrateBps is handed on; webrtc-java has no degradation preference. */
public class RtpParameters {

    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public Integer maxBitrateBps;
        private final RTCRtpEncodingParameters encoding;

        Encoding(RTCRtpEncodingParameters encoding) {
            this.encoding = encoding;
            this.maxBitrateBps = encoding.maxBitrate;
        }
    }

    public DegradationPreference degradationPreference;
    public final List<Encoding> encodings = new ArrayList<>();
    private final RTCRtpSendParameters parameters;

    RtpParameters(RTCRtpSendParameters parameters) {
        this.parameters = parameters;
        if (parameters.encodings != null) {
            for (RTCRtpEncodingParameters encoding : parameters.encodings) {
                encodings.add(new Encoding(encoding));
            }
        }
    }

    RTCRtpSendParameters toNative() {
        for (Encoding encoding : encodings) {
            // Only maxBitrateBps is written back, so an encoding removed from this list stays in
            // the native parameters that are returned.
            encoding.encoding.maxBitrate = encoding.maxBitrateBps;
        }
        return parameters;
    }
}
