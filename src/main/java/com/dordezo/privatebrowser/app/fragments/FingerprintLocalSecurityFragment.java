/*
 * Drives the fingerprint lock screen. Each time the fragment resumes, it either enrolls
 * fingerprint protection or runs a fingerprint check, depending on the inherited editMode flag. In
 * edit mode it installs a FingerprintLocalSecurity as the current local security and goes back, or
 * goes back and shows a no-fingerprint dialog when none is enrolled. Otherwise the identify
 * callback updates a status image and text: it grants access after a short delay on success and
 * restores the waiting state after a timeout on failure. KSFingerprintManager is initialised in
 * onCreateView, which the lifecycle runs before onResume, so it is ready before identification
 * starts.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.FingerprintLocalSecurity;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityFragment;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.local.fingerprints.KSFingerprintManager;

public class FingerprintLocalSecurityFragment extends LocalSecurityFragment {
    private static final String LOG_TAG = FingerprintLocalSecurityFragment.class.getSimpleName();

    /**
     * Delays before the waiting state is restored after a failed read. The longer one is used when
     * the callback reports a lockout.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long ERROR_TIMEOUT_LOCKOUT_MILLIS = 65000;
    /**
     * How long the success image stays visible before access is granted.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    ImageView statusImageView;
    TextView statusTextView;

    @Override
    protected void clearData() {
        // nothing to do
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.fingerprint_local_security_fragment);

        statusImageView = view.findViewById(R.id.statusImageView);
        statusTextView = view.findViewById(R.id.statusTextView);

        KSFingerprintManager.getInstance().init(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen restarts enrolment or
        // identification.
        startAuthentication();
    }

    private void startAuthentication() {
        if (editMode) {
            if (KSFingerprintManager.getInstance().isFingerPrintAdded()) {
                FingerprintLocalSecurity localSecurity = new FingerprintLocalSecurity();
                LocalSecurityManager.getInstance().setCurrentLocalSecurity(localSecurity);
                PrivateBrowserFragmentManager.getInstance().goBack();
            } else {
                // Navigates back before showing the dialog. The dialog is given the activity, not
                // this fragment.
                PrivateBrowserFragmentManager.getInstance().goBack();
                KSFingerprintManager.getInstance().showNoFingerprintDialog(getActivity());
            }
        } else {
            KSFingerprintManager.getInstance().startIdentify(getActivity(), fingerprintIdentifyCallback);
        }
    }

    private final KSFingerprintManager.FingerprintIdentifyCallback fingerprintIdentifyCallback = new KSFingerprintManager.FingerprintIdentifyCallback() {
        @Override
        public void onIdentifySuccess() {
            // Cancels a pending reset, so that an earlier failure's timeout cannot replace the
            // success image during the delay.
            statusImageView.removeCallbacks(mResetErrorTextRunnable);
            statusImageView.setImageResource(R.drawable.img_fingerprint_ok);
            statusTextView.setText(R.string.PLEASE_TOUCH_FINGERPRINT_SENSOR);
            // Posting through the view runs getAccess on the view's handler after
            // SUCCESS_DELAY_MILLIS, so the success image is seen first.
            statusImageView.postDelayed(() -> LocalSecurityManager.getInstance().getAccess(), SUCCESS_DELAY_MILLIS);
        }

        @Override
        public void onIdentifyFail(boolean isLockedOut) {
            // Each failure cancels the previous reset, so the timeout restarts from the latest
            // failure.
            statusImageView.removeCallbacks(mResetErrorTextRunnable);
            statusImageView.setImageResource(R.drawable.img_fingerprint_error);
            statusTextView.setText(R.string.FINGERPRINT_ERROR);
            // Example: a locked-out failure keeps the error image for 65000 ms, and an ordinary
            // failure for 1600 ms, before mResetErrorTextRunnable restores the waiting prompt.
            if (isLockedOut) {
                statusImageView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_LOCKOUT_MILLIS);
            } else {
                statusImageView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
            }
        }

        @Override
        public void onUserCancel() {

        }
    };

    private final Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            statusImageView.setImageResource(R.drawable.img_fingerprint_waiting);
            statusTextView.setText(R.string.PLEASE_TOUCH_FINGERPRINT_SENSOR);
        }
    };
}
