// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java); ICE stays on this machine.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Callbacks arrive on webrtc-java's signaling thread, as they arrive on webrtc's own threads on
 * Android. ICE servers whose host is not loopback or an address of this machine are dropped, and
 * so are remote candidates (trickled or inside a remote SDP) that point elsewhere; host names are
 * never looked up. So only host candidates of this machine are gathered and checked.
 * <p>
 * With the system property {@value #NO_DIRECT_PATH} set to true, a peer connection made (or
 * configured) in this JVM gathers no candidates at all: a network with no direct path between
 * the two devices, so no data channel opens, whichever side offers.
 */
public class PeerConnection {

    /** System property: true models a network with no direct path to the other device. */
    public static final String NO_DIRECT_PATH = "webrtc.noDirectPath";

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    /** webrtc-java has no such setting; it is kept but not handed on. */
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /** webrtc-java always speaks Unified Plan; it is kept but not handed on. */
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        private final List<String> urls;
        private final String username;
        private final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        /**
         * Only the single-URL builder is offered; Android's IceServer also has
         * builder(List<String>) and TLS policy and hostname settings.
         */
        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** iceCandidatePoolSize, continualGatheringPolicy and sdpSemantics have no webrtc-java counterpart. */
    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceCandidatePoolSize = 0;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCPeerConnection pc;
    private volatile boolean closed;

    private PeerConnection(RTCPeerConnection pc) {
        this.pc = pc;
    }

    /**
     * Any RuntimeException while building the connection yields null, as Android's factory returns
     * null when no native connection is made.
     */
    static PeerConnection create(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        try {
            return new PeerConnection(factory.createPeerConnection(toNative(config), forward(observer)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit nativeInit = new RTCDataChannelInit();
        nativeInit.ordered = init.ordered;
        nativeInit.negotiated = init.negotiated;
        return new DataChannel(pc.createDataChannel(label, nativeInit));
    }

    /** Of the constraints only IceRestart is handed on; webrtc-java has no OfferToReceive options. */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        RTCOfferOptions options = new RTCOfferOptions();
        options.iceRestart = constraints.isTrue("IceRestart");
        pc.createOffer(options, created(observer));
    }

    /**
     * The constraints are ignored and default answer options are used, unlike Android, which hands
     * the constraints on.
     */
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        pc.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setLocalDescription(sdp.toNative(sdp.description), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setRemoteDescription(sdp.toNative(dropForeignCandidates(sdp.description)), set(observer));
    }

    public boolean setConfiguration(RTCConfiguration config) {
        try {
            pc.setConfiguration(toNative(config));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns false, adding nothing, while no remote description is set (as Android does) and for a
     * candidate whose address is not on this machine.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (pc.getRemoteDescription() == null || !isThisMachineCandidate(candidate.sdp)) {
            return false;
        }
        try {
            pc.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public List<RtpTransceiver> getTransceivers() {
        List<RtpTransceiver> result = new ArrayList<>();
        if (closed) {
            return result;
        }
        for (RTCRtpTransceiver transceiver : pc.getTransceivers()) {
            result.add(new RtpTransceiver(transceiver));
        }
        return result;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RTCRtpTransceiverInit nativeInit = new RTCRtpTransceiverInit();
        nativeInit.direction = RTCRtpTransceiverDirection.valueOf(init.direction.name());
        return new RtpTransceiver(pc.addTransceiver(track.track, nativeInit));
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        pc.getStats(report -> callBack(() -> callback.onStatsDelivered(new RTCStatsReport(report))));
    }

    /** webrtc-java has no bitrate setting, so the stand-in cannot apply it: returns false, setting nothing. */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        return false;
    }

    public SignalingState signalingState() {
        return closed ? SignalingState.CLOSED : signalingState(pc.getSignalingState());
    }

    public void close() {
        if (!closed) {
            closed = true;
            pc.close();
        }
    }

    /**
     * Only closes; Android's dispose also releases the native connection and the senders,
     * receivers and transceivers it wraps.
     */
    public void dispose() {
        close();
    }

    private static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                callBack(() -> observer.onCreateSuccess(SessionDescription.fromNative(description)));
            }

            @Override
            public void onFailure(String error) {
                callBack(() -> observer.onCreateFailure(error));
            }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                callBack(() -> observer.onSetSuccess());
            }

            @Override
            public void onFailure(String error) {
                callBack(() -> observer.onSetFailure(error));
            }
        };
    }

    private static PeerConnectionObserver forward(Observer observer) {
        return new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(RTCSignalingState state) {
                callBack(() -> observer.onSignalingChange(signalingState(state)));
            }

            @Override
            public void onConnectionChange(RTCPeerConnectionState state) {
                callBack(() -> observer.onConnectionChange(PeerConnectionState.valueOf(state.name())));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                callBack(() -> observer.onIceConnectionChange(IceConnectionState.valueOf(state.name())));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                callBack(() -> observer.onIceConnectionReceivingChange(receiving));
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                callBack(() -> observer.onIceGatheringChange(IceGatheringState.valueOf(state.name())));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                callBack(() -> observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)));
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                IceCandidate[] removed = new IceCandidate[candidates.length];
                for (int i = 0; i < candidates.length; i++) {
                    removed[i] = new IceCandidate(candidates[i].sdpMid, candidates[i].sdpMLineIndex, candidates[i].sdp);
                }
                callBack(() -> observer.onIceCandidatesRemoved(removed));
            }

            @Override
            public void onAddStream(dev.onvoid.webrtc.media.MediaStream stream) {
                // A new empty MediaStream is passed instead of the native one, unlike Android,
                // whose MediaStream carries the stream's id and tracks; onRemoveStream does the
                // same.
                callBack(() -> observer.onAddStream(new MediaStream()));
            }

            @Override
            public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream stream) {
                callBack(() -> observer.onRemoveStream(new MediaStream()));
            }

            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                callBack(() -> observer.onDataChannel(new DataChannel(dataChannel)));
            }

            @Override
            public void onRenegotiationNeeded() {
                callBack(() -> observer.onRenegotiationNeeded());
            }

            @Override
            public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] streams) {
                // A null stream array gives an empty array, and each stream becomes an empty
                // MediaStream, so only the count matches.
                MediaStream[] mediaStreams = new MediaStream[streams == null ? 0 : streams.length];
                for (int i = 0; i < mediaStreams.length; i++) {
                    mediaStreams[i] = new MediaStream();
                }
                callBack(() -> observer.onAddTrack(new RtpReceiver(receiver), mediaStreams));
            }

            @Override
            public void onTrack(RTCRtpTransceiver transceiver) {
                callBack(() -> observer.onTrack(new RtpTransceiver(transceiver)));
            }
        };
    }

    /**
     * Runs app code called back from a webrtc-java thread. Something it throws goes to that thread's
     * uncaught-exception handler instead of back into native code, which would abort the JVM.
     */
    static void callBack(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable t) {
            Thread thread = Thread.currentThread();
            Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
            if (handler != null) {
                handler.uncaughtException(thread, t);
            }
        }
    }

    private static SignalingState signalingState(RTCSignalingState state) {
        return SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER"));
    }

    private static dev.onvoid.webrtc.RTCConfiguration toNative(RTCConfiguration config) {
        dev.onvoid.webrtc.RTCConfiguration nativeConfig = new dev.onvoid.webrtc.RTCConfiguration();
        for (IceServer server : config.iceServers) {
            RTCIceServer nativeServer = new RTCIceServer();
            for (String url : server.urls) {
                if (isThisMachine(iceUrlHost(url))) {
                    nativeServer.urls.add(url);
                }
            }
            // A server keeps only the URLs whose host passes isThisMachine; a server left with
            // none is left out entirely rather than sent with an empty list.
            if (!nativeServer.urls.isEmpty()) {
                nativeServer.username = server.username == null ? "" : server.username;
                nativeServer.password = server.password == null ? "" : server.password;
                nativeConfig.iceServers.add(nativeServer);
            }
        }
        // Boolean.getBoolean reads the property on each call, so setting it affects only
        // connections created or reconfigured afterwards, and it overrides iceTransportsType.
        nativeConfig.iceTransportPolicy = Boolean.getBoolean(NO_DIRECT_PATH) ? RTCIceTransportPolicy.NONE
                : RTCIceTransportPolicy.valueOf(config.iceTransportsType.name().replace("NOHOST", "NO_HOST"));
        nativeConfig.bundlePolicy = RTCBundlePolicy.valueOf(config.bundlePolicy.name().replace("MAX", "MAX_"));
        nativeConfig.rtcpMuxPolicy = RTCRtcpMuxPolicy.valueOf(config.rtcpMuxPolicy.name());
        nativeConfig.portAllocatorConfig.setDisableTcp(config.tcpCandidatePolicy == TcpCandidatePolicy.DISABLED);
        return nativeConfig;
    }

    /** The host of a stun:/turn:/turns: URL, or null. */
    private static String iceUrlHost(String url) {
        int colon = url.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String rest = url.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        if (rest.startsWith("[")) {
            int end = rest.indexOf(']');
            return end < 0 ? null : rest.substring(1, end);
        }
        int port = rest.lastIndexOf(':');
        return port < 0 ? rest : rest.substring(0, port);
    }

    /** "candidate:<foundation> <component> <protocol> <priority> <address> <port> typ ..." */
    private static boolean isThisMachineCandidate(String candidate) {
        String[] fields = candidate.trim().split("\\s+");
        return fields.length > 4 && isThisMachine(fields[4]);
    }

    private static String dropForeignCandidates(String sdp) {
        if (sdp == null || !sdp.contains("a=candidate:")) {
            return sdp;
        }
        StringBuilder kept = new StringBuilder();
        // Splitting after each \n keeps the line endings, so kept lines are appended unchanged;
        // substring(2) strips "a=", and trim later drops the line ending before parsing.
        for (String line : sdp.split("(?<=\n)")) {
            if (!line.startsWith("a=candidate:") || isThisMachineCandidate(line.substring(2))) {
                kept.append(line);
            }
        }
        return kept.toString();
    }

    /** Loopback or an address of this machine; only "localhost" and IP literals qualify, so nothing is looked up. */
    private static boolean isThisMachine(String host) {
        if (host == null) {
            return false;
        }
        if (host.equalsIgnoreCase("localhost")) {
            return true;
        }
        int scope = host.indexOf('%');
        String address = scope < 0 ? host : host.substring(0, scope);
        // Host names, including .local names in candidates, fail this test and count as foreign; a
        // % zone suffix such as fe80::1%eth0 is cut off first.
        boolean literal = address.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                || (address.contains(":") && address.matches("[0-9A-Fa-f:.]+"));
        if (!literal) {
            return false;
        }
        try {
            InetAddress inet = InetAddress.getByName(address);
            // With a literal, getByName does no lookup, and getByInetAddress is non-null only when
            // a local interface holds that address.
            return inet.isLoopbackAddress() || NetworkInterface.getByInetAddress(inet) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
