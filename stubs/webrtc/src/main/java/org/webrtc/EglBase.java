// Stand-in (device) for org.webrtc on the JVM: there is no EGL; the context is a plain token.
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();
}
