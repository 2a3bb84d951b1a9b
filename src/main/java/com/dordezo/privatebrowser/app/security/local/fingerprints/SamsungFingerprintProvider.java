/*
 * Provides fingerprint identification through the Spass SDK behind KSFingerprintProvider, as one
 * synchronized, lazily created instance. init sets up Spass and records whether the fingerprint
 * feature is enabled; only when it is does init create a SpassFingerprint and record whether a
 * finger is registered. startIdentify reruns init when no SpassFingerprint exists and turns the
 * listener's finished status into success, user cancel or non-fatal failure. finish cancels
 * identification and drops the SpassFingerprint, so the next startIdentify initialises again.
 */
package com.dordezo.privatebrowser.app.security.local.fingerprints;

import android.app.Activity;

import com.dordezo.privatebrowser.Unit.LogUtil;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

class SamsungFingerprintProvider implements KSFingerprintProvider {

    private static final String LOG_TAG = SamsungFingerprintProvider.class.getSimpleName();


    private boolean isFeatureEnabled = false;
    private boolean isFingerprintAdded = false;

    private SamsungFingerprintProvider() {

    }

    @Override
    public void init(Activity activity) {
        try {
            // The Spass object is local; only its answers are kept in the fields.
            Spass mSpass = new Spass();
            // On a device without support this throws SsdkUnsupportedException, caught below, so
            // the flags keep their earlier values and no SpassFingerprint is created.
            mSpass.initialize(activity);

            isFeatureEnabled = mSpass.isFeatureEnabled(0);

            if (isFeatureEnabled) {
                mSpassFingerprint = new SpassFingerprint(activity);
                isFingerprintAdded = mSpassFingerprint.hasRegisteredFinger();
            }

        } catch (SsdkUnsupportedException e) {
            // Both exception types are only printed; the provider then reports the feature as off
            // unless an earlier init had set it.
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    private static SamsungFingerprintProvider instance;

    /**
     * Non-null only after init found the feature enabled; null again after finish.
     */
    private SpassFingerprint mSpassFingerprint;

    public static synchronized SamsungFingerprintProvider getInstance() {
        if (instance == null) instance = new SamsungFingerprintProvider();
        return instance;
    }

    @Override
    public void startIdentify(Activity activity, final KSFingerprintManager.FingerprintIdentifyCallback identifyCallback) {
        LogUtil.v(LOG_TAG, "startIdentify");
        if (mSpassFingerprint == null) init(activity);
        // Without the feature (init left no SpassFingerprint) or a registered finger no identify
        // starts and the callback is never called.
        if (mSpassFingerprint != null && mSpassFingerprint.hasRegisteredFinger()) {
            LogUtil.v(LOG_TAG, "hasRegisteredFinger");
            // Only onFinished acts; the other listener stages are empty.
            mSpassFingerprint.startIdentify(new SpassFingerprint.IdentifyListener() {
                @Override
                public void onFinished(int eventStatus) {
                    // 0: success; 8 and 13: cancelled by the user
                    if (eventStatus == 0) {
                        LogUtil.v(LOG_TAG, "STATUS_AUTHENTIFICATION_SUCCESS");
                        identifyCallback.onIdentifySuccess();
                    } else if (eventStatus == 8 || eventStatus == 13) {
                        LogUtil.v(LOG_TAG, "STATUS_USER_CANCELLED");
                        identifyCallback.onUserCancel();
                    } else {
                        // Every other status is a non-fatal failure; this provider never passes
                        // true for fatal.
                        identifyCallback.onIdentifyFail(false);
                        LogUtil.v(LOG_TAG, "STATUS_AUTHENTIFICATION_FAIL");
                    }


                }

                @Override
                public void onReady() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onCompleted() {

                }
            });
        } else {
            LogUtil.v(LOG_TAG, "no registered fingers detected");
        }
    }

    @Override
    public boolean isFeatureEnabled() {
        return isFeatureEnabled;
    }

    @Override
    public boolean isFingerprintAdded() {
        // Queries live while a SpassFingerprint exists. If the service throws, it answers false
        // rather than the cached flag.
        if (mSpassFingerprint != null) {
            try {
                return mSpassFingerprint.hasRegisteredFinger();
            } catch (UnsupportedOperationException e) {
                LogUtil.wtf(LOG_TAG, "Fingerprints enabled, but Fingerprints service is actually not Running. Viva la Samsung!");
                e.printStackTrace();
                return false;
            }
        }
        // Cached value, used before init created a SpassFingerprint or after finish.
        return isFingerprintAdded;
    }

    @Override
    public void finish() {
        if (mSpassFingerprint == null) return;
        // Cancels only when a finger is registered, matching the one case in which startIdentify
        // starts identification.
        if (mSpassFingerprint.hasRegisteredFinger()) {
            mSpassFingerprint.cancelIdentify();
        }
        // Dropping it makes the next startIdentify run init again.
        mSpassFingerprint = null;
    }
}
