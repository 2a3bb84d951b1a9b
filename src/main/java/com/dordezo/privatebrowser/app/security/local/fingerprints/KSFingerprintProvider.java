/*
 * Contract for the fingerprint backends KSFingerprintManager chooses between; init runs first and
 * finish cancels any attempt.
 */
package com.dordezo.privatebrowser.app.security.local.fingerprints;

import android.app.Activity;

interface KSFingerprintProvider {

    void init(Activity activity);
    void startIdentify(final Activity activity, final KSFingerprintManager.FingerprintIdentifyCallback identifyCallback);
    boolean isFeatureEnabled();
    boolean isFingerprintAdded();
    void finish();
}
