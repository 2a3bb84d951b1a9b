/*
 * Locks the app behind a modal password dialog when the current local security is password based.
 * The dialog is built once per fragment instance and shown from onResume, after the current
 * security has been stored in the security field. It stays open until the typed password grants
 * access, or until the user chooses to change account, which logs out and shows the login screen.
 * The password field is emptied on every show, on each failed attempt and on a configuration
 * change.
 */
package com.dordezo.privatebrowser.app.fragments.security;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityFragment;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.local.PasswordLocalSecurity;

public class PasswordLocalSecurityFragment extends LocalSecurityFragment {

    /**
     * Assigned in onResume only when the current security is a PasswordLocalSecurity. The positive
     * button relies on it being set, which holds because the dialog is shown only after this
     * assignment.
     */
    PasswordLocalSecurity security;
    private EditText passwordField;

    private MaterialDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View contentView = setContentView(R.layout.password_security_fragment);
        // The dialog is built only once, so a rebuilt view reuses the same dialog and field
        // instead of creating a second one.
        if(dialog == null) {

            // autoDismiss and cancelable are off, so no button, back press or outside touch closes
            // the dialog on its own; each button handler decides when to dismiss.
            dialog = new MaterialDialog.Builder(getActivity())
                    .theme(Theme.LIGHT)
                    .title(getString(R.string.S_ENTER_PASSWORD))
                    .canceledOnTouchOutside(false)
                    .autoDismiss(false)
                    .cancelable(false)
                    .customView(R.layout.dialog_view, true)
                    .positiveText(getString(R.string.S_OK))
                    .negativeText(getActivity().getResources().getString(R.string.S_CHANGE_ACCOUNT))
                    .onNegative((dialog, which) -> {
                        // The logout result is ignored. The lock flag is cleared and the login
                        // screen is shown straight away, without waiting for the logout to finish.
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
                            dialog.dismiss();
                    })
                    .onPositive((dialog, which) -> {
                        // The typed text is stored on the security object, and the manager is then
                        // asked whether access is now granted. On a wrong password the dialog
                        // stays open and the field is emptied for another try.
                        security.setPassword(passwordField.getText().toString());
                        if (LocalSecurityManager.getInstance().getAccess()) {
                            dialog.dismiss();
                        } else {
                            clearData();
                        }
                    })
                    .build();

            passwordField = dialog.getCustomView().findViewById(R.id.password_field);
            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    // Keeps the OK button disabled while the field is empty and enables it again
                    // as soon as a character is typed, so an emptied field cannot be submitted.
                    if (TextUtils.isEmpty(charSequence)) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    } else {
                        if (!dialog.getActionButton(DialogAction.POSITIVE).isEnabled()) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        return contentView;
    }

    @Override
    protected void clearData() {
        passwordField.setText("");
    }


    @Override
    public void onResume() {
        super.onResume();
        // With no current security yet, it is first set up from the stored type.
        if (!AuthManager.getInstance().authorizing && LocalSecurityManager.getInstance().getCurrentLocalSecurity() == null) {
            LocalSecurityManager.getInstance().init((AbstractActivity) getActivity());
        }
        // The dialog is shown only when no authorization is in progress and the current security
        // is the password kind; any other kind leaves it hidden.
        if (!AuthManager.getInstance().authorizing && LocalSecurityManager.getInstance().getCurrentLocalSecurity() instanceof PasswordLocalSecurity) {
            security = (PasswordLocalSecurity) LocalSecurityManager.getInstance().getCurrentLocalSecurity();

            showDialog();
            clearData();
        }
    }

    public void showDialog() {
        dialog.show();
        clearData();
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        super.onConfigurationChanged(orientation);
        clearData();
    }
}
