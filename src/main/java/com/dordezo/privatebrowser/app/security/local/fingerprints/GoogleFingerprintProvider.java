/*
 * Provides fingerprint identification through AndroidX FingerprintManagerCompat behind
 * KSFingerprintProvider, as one lazily created instance. init reads hardware and enrollment state
 * into flags. startIdentify makes a fresh CancellationSignal for each attempt and maps the
 * framework's authentication callbacks onto FingerprintIdentifyCallback. finish cancels the
 * running attempt and drops the manager, so the next startIdentify runs init again. selfCancelled
 * and the per-attempt signal together keep a cancel started by finish from being reported as a
 * failure.
 */
package com.dordezo.privatebrowser.app.security.local.fingerprints;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.dordezo.privatebrowser.Unit.LogUtil;

class GoogleFingerprintProvider implements KSFingerprintProvider {

    private static final String TAG = GoogleFingerprintProvider.class.getSimpleName();

    private static GoogleFingerprintProvider instance;
    /**
     * Null until init runs and again after finish; startIdentify takes null as the cue to call
     * init.
     */
    private FingerprintManagerCompat fingerprintManager;

    /**
     * Signal of the attempt in progress; null when none has started or after finish.
     */
    private CancellationSignal cancellationSignal;

    /**
     * finish sets this just before cancelling, so the error callback from that cancel is not
     * reported as a failure. When a new startIdentify has cleared it before that error comes, the
     * attempt's own cancelled signal tells it apart.
     */
    private boolean selfCancelled;

    /**
     * Cached by init and left false if init threw. isFingerprintAdded prefers a live query over
     * its cached partner.
     */
    private boolean isFeatureEnabled = false;
    private boolean isFingerprintAdded = false;



    private GoogleFingerprintProvider() {

    }

    public static GoogleFingerprintProvider getInstance() {
        if (instance == null) {
            instance = new GoogleFingerprintProvider();
        }
        return instance;
    }

    @Override
    public void init(Activity activity) {
        try {
            // An exception from any of these three calls is only printed. If from() succeeded, the
            // manager stays set while the flags keep their earlier values.
            fingerprintManager = FingerprintManagerCompat.from(activity);
            isFeatureEnabled = fingerprintManager.isHardwareDetected();
            isFingerprintAdded = fingerprintManager.hasEnrolledFingerprints();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void startIdentify(Activity activity, final KSFingerprintManager.FingerprintIdentifyCallback callback) {
        // Cleared so that a new attempt's errors are reported even after an earlier finish.
        selfCancelled = false;
        if (fingerprintManager == null) {
            init(activity);
        }
        // The local copy is captured by the callback, so each attempt checks its own signal rather
        // than whatever the field holds later.
        final CancellationSignal signal = cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);
                // Errors are dropped while a finish is in effect or after this attempt's own
                // signal was cancelled. Other errors reach the callback, with fatal true only for
                // lockout.
                if(selfCancelled || signal.isCanceled()) return;
                LogUtil.i(TAG, "onAuthenticationError " + errMsgId + " " + errString);

                // The lockout error means too many attempts
                callback.onIdentifyFail(errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
                // Help messages are only logged: the attempt goes on and the caller is not told.
                LogUtil.i(TAG, "onAuthenticationHelp " + helpMsgId + " " + helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                LogUtil.i(TAG, "onAuthenticationSucceeded ");
                callback.onIdentifySuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                LogUtil.i(TAG, "onAuthenticationFailed ");
                // A finger that does not match is reported as non-fatal. The sensor session stays
                // open, so this can fire more than once per attempt.
                callback.onIdentifyFail(false);
            }
        }, null);
    }


    @Override
    public boolean isFeatureEnabled() {
        return isFeatureEnabled;
    }


    @Override
    public boolean isFingerprintAdded() {
        // Queries enrollment live while a manager exists. It falls back to the flag cached by init
        // after finish or when the query throws.
        if (fingerprintManager != null) {
            try {
                return fingerprintManager.hasEnrolledFingerprints();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isFingerprintAdded;
    }

    @Override
    public void finish() {
        if (cancellationSignal != null) {
            // Set before cancel, so the error callback that the cancel causes is ignored even if
            // it arrives at once.
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        // Dropping the manager makes the next startIdentify call init, which refreshes both flags.
        fingerprintManager = null;
    }
}
