// Stand-in (device) for org.webrtc on the JVM: this machine has no cameras, so it lists none.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return null;
    }
}
