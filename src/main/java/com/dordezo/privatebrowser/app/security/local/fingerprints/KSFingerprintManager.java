/*
 * Picks a fingerprint backend and fronts it. init chooses the FingerprintManagerCompat provider on
 * API 23 (M) and above and the Spass provider below that, finishing any earlier provider first;
 * the other methods delegate to the chosen one. Until init runs, startIdentify does nothing and
 * both feature checks return false.
 */
package com.dordezo.privatebrowser.app.security.local.fingerprints;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.DialogManager;

public class KSFingerprintManager {

    private static final String LOG_TAG = KSFingerprintManager.class.getSimpleName();

    private static KSFingerprintManager instance;

    public enum FingerprintProviderType {
        GOOGLE, SAMSUNG
    }

    /**
     * Set by init; null before init has run.
     */
    private FingerprintProviderType providerType;

    public static KSFingerprintManager getInstance() {
        if (instance == null) {
            instance = new KSFingerprintManager();
        }
        return instance;
    }

    private KSFingerprintManager() {
    }

    /**
     * In the shown providers, fatal is true only for the framework lockout error, and only the
     * Spass provider calls onUserCancel.
     */
    public interface FingerprintIdentifyCallback {
        void onIdentifySuccess();

        void onIdentifyFail(boolean fatal);

        void onUserCancel();
    }

    private KSFingerprintProvider providerInstance;

    public void init(Activity activity) {
        // The old provider is finished before the switch so any running attempt is cancelled; the
        // providers are singletons, so the same instance may be initialised again.
        if (providerInstance != null) {
            providerInstance.finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            providerType = FingerprintProviderType.GOOGLE;
            providerInstance = GoogleFingerprintProvider.getInstance();
        } else {
            providerType = FingerprintProviderType.SAMSUNG;
            providerInstance = SamsungFingerprintProvider.getInstance();
        }
        providerInstance.init(activity);
    }

    private void showNoFingerprintDialog(Activity activity, DialogInterface.OnClickListener listenerOK) {
        // listenerOK may be null, as the public overload passes.
        DialogManager.getInstance().showDialog(activity, R.string.S_ATTENTION, R.string.FINGERPRINT_NOT_ADDED, R.string.S_CLOSE, listenerOK);
    }

    public void showNoFingerprintDialog(Activity activity) {
        showNoFingerprintDialog(activity, null);
    }

    public void startIdentify(final Activity activity, final FingerprintIdentifyCallback identifyCallback) {
        // Without init the call is silently ignored and the callback is never called.
        if (providerInstance == null) return;
        providerInstance.startIdentify(activity, identifyCallback);
    }


    public boolean isFeatureEnabled() {
        return providerInstance != null && providerInstance.isFeatureEnabled();
    }

    public boolean isFingerPrintAdded() {
        return providerInstance != null && providerInstance.isFingerprintAdded();
    }

    /**
     * Requires init to have run; providerInstance is not checked here.
     */
    public void finish() {
        providerInstance.finish();
    }


    public FingerprintProviderType getProviderType() {
        return providerType;
    }

}
