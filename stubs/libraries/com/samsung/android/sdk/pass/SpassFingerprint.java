// Stand-in for the Samsung Pass SDK (com.samsung.android.sdk, a device service, not served): no
// Samsung fingerprint hardware, so no finger is registered and no identify can run.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        // Never reaches the listener; the Samsung SDK reports the identify through onReady,
        // onStarted and onFinished.
        throw new UnsupportedOperationException("No Samsung fingerprint hardware");
    }

    public void cancelIdentify() {
    }
}
