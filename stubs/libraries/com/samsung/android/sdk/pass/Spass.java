// Stand-in for the Samsung Pass SDK (com.samsung.android.sdk, a device service, not served): this
// device has no Samsung fingerprint hardware, so initialize reports it unsupported.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass is not available on this device");
    }

    public boolean isFeatureEnabled(int feature) {
        // Answers false for every feature, whereas the Samsung SDK checks what the device
        // supports.
        return false;
    }
}
