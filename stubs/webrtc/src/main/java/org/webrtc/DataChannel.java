// Stand-in for org.webrtc on the JVM: hands on to dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import java.nio.ByteBuffer;

/** Observer callbacks arrive on webrtc-java's signaling thread. */
public class DataChannel {

    /**
     * Only ordered and negotiated are kept; Android's Init also has maxRetransmitTimeMs,
     * maxRetransmits, protocol and id, and none of these reach webrtc-java here.
     */
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated = false;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final RTCDataChannel channel;
    private volatile boolean observed;
    private volatile boolean disposed;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(Observer observer) {
        checkNotDisposed();
        observed = true;
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                PeerConnection.callBack(() -> observer.onBufferedAmountChange(previousAmount));
            }

            @Override
            public void onStateChange() {
                PeerConnection.callBack(() -> observer.onStateChange());
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                PeerConnection.callBack(() -> observer.onMessage(new Buffer(buffer.data, buffer.binary)));
            }
        });
    }

    public void unregisterObserver() {
        checkNotDisposed();
        observed = false;
        channel.unregisterObserver();
    }

    public State state() {
        checkNotDisposed();
        return State.valueOf(channel.getState().name());
    }

    public long bufferedAmount() {
        checkNotDisposed();
        return channel.getBufferedAmount();
    }

    public void close() {
        checkNotDisposed();
        channel.close();
    }

    /** False when the channel is not OPEN, as Android's send; webrtc-java's send returns nothing. */
    public boolean send(Buffer buffer) {
        checkNotDisposed();
        if (channel.getState() != RTCDataChannelState.OPEN) {
            return false;
        }
        try {
            channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
        if (observed) {
            // no callbacks into a disposed channel's observer
            channel.unregisterObserver();
        }
        try {
            channel.dispose();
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
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }
}
