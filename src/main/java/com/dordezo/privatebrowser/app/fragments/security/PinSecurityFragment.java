/*
 * Handles PIN entry in two modes. In unlock mode, each completed PIN is handed to the current
 * PinLocalSecurity and the manager checks access. In edit mode the PIN must be entered twice: a
 * matching repeat installs a new PinLocalSecurity as the current security and navigates back,
 * while a mismatch restarts from the first entry. Digits arrive through a NumpadController
 * callback and collect in pincode, and clearData resets the whole entry state.
 */
package com.dordezo.privatebrowser.app.fragments.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityFragment;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.local.PinLocalSecurity;
import com.dordezo.privatebrowser.app.views.NumpadController;

public class PinSecurityFragment extends LocalSecurityFragment {

    /**
     * Holds the digits typed so far. pincodeRepeated keeps the first entry in edit mode, and
     * editRepeat is true while the second entry is awaited.
     */
    String pincode;
    String pincodeRepeated;
    PinLocalSecurity security;
    private NumpadController numpadController;
    private TextView label;
    boolean editRepeat;


    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View contentView;

        if (editMode) {
            contentView = setContentView(R.layout.pin_security_fragment);
            prepareToolbar(getString(R.string.S_ENTER_PIN_TO_UNLOCK), R.id.toolbar, false);
        } else {
            contentView= setContentView(R.layout.pin_unlock_fragment);
        }

        label = findViewById(R.id.label);
        if(editMode){
            updateToolbar(getString(R.string.S_PASSCODE),true);
        }
        label.setText(getString(R.string.S_ENTER_PIN));

        // The change account action exists only on the unlock screen. It logs out without waiting
        // for a result, clears the lock flag and shows the login screen.
        if (!editMode) {
            View changeAccount = findViewById(R.id.changeAccount);
            changeAccount.setOnClickListener(v -> {

                AuthManager.getInstance().logout((AbstractActivity) getActivity(), new AsyncOperationListener<Boolean>() {
                    @Override
                    public void onCompleted(Boolean aBoolean) {

                    }

                    @Override
                    public void onException(KSException exception) {

                    }
                });
                PrivateBrowserFragmentManager.getInstance().setLocked(false);
                PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false);
            });
        }

        // Runs before the controller exists, so only the string state is reset here; clearData
        // checks for a null controller.
        clearData();

        numpadController = new NumpadController(findViewById(R.id.numpad_grid), editMode, findViewById(R.id.dotsLayout), new NumpadController.OnNumberSelectedCallback() {
            @Override
            public void onNumberClicked(String number) {
                // Appends each digit, so taps on 1, 2 and 3 give "123".
                pincode += number;
            }

            // Called when the numpad has taken the full number of digits.
            @Override
            public void onLimitReached() {

                if (!editMode) {
                    // In unlock mode, the manager decides access from the PIN set on the security
                    // object, and pincode is emptied for the next try.
                    security.setPincode(pincode);
                    LocalSecurityManager.getInstance().getAccess();
                    pincode = "";
                } else {
                    // Edit mode example: entering 1234 first stores it in pincodeRepeated and asks
                    // for a repeat. Entering 1234 again matches and saves it, while entering 1235
                    // fails, resets everything through clearData and shows a mismatch message.
                    if (editRepeat) {
                        if (pincodeRepeated.equals(pincode)) {
                            // A fresh PinLocalSecurity is created instead of reusing the field, so
                            // setting up a PIN works even when no PIN security was current before.
                            security = new PinLocalSecurity();
                            security.setPincode(pincode);
                            LocalSecurityManager.getInstance().setCurrentLocalSecurity(security);
                            editRepeat = false;
                            PrivateBrowserFragmentManager.getInstance().goBack();
                        } else {
                            label.setText(getString(R.string.S_ENTER_PIN));
                            clearData();
                            showSnackbar(getString(R.string.S_PASSCODE_NOT_MATCH));
                            editRepeat = false;
                        }
                    } else {
                        pincodeRepeated = pincode;
                        pincode = "";
                        editRepeat = true;
                        label.setText(getString(R.string.S_REPEAT_PIN));
                    }
                }
            }

            @Override
            public void onCleared() {
                pincode = "";
            }
        });

        return contentView;
    }

    @Override
    public void onPause() {
        clearData();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no current security yet, it is first set up from the stored type.
        if (LocalSecurityManager.getInstance().getCurrentLocalSecurity() == null) {
            LocalSecurityManager.getInstance().init((AbstractActivity) getActivity());
        }

        // The security field is assigned only when the current security is PIN based. In edit mode
        // the toolbar and the label are also reset to the first entry prompt.
        if (LocalSecurityManager.getInstance().getCurrentLocalSecurity() instanceof PinLocalSecurity) {
            security = (PinLocalSecurity) LocalSecurityManager.getInstance().getCurrentLocalSecurity();

            if(editMode) {
                updateToolbar(getString(R.string.S_PASSCODE), true);
                if(label != null) {
                    label.setText(getString(R.string.S_ENTER_PIN));
                }

            }
        }
    }

    @Override
    protected void clearData() {
        editRepeat = false;
        pincode = "";
        pincodeRepeated = "";

        // clearData can run before onCreateView creates the controller, so the dots are cleared
        // only once it exists.
        if (numpadController != null) {
            numpadController.clearDots();
        }
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        super.onConfigurationChanged(orientation);
        // Drops any digits typed before the orientation change.
        pincode = "";
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }
}
