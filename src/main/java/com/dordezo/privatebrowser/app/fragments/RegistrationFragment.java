/*
 * Collects an email, a password and its confirmation, and registers a new account through
 * KSAsyncFacade. Each field has a clear button that is visible only while the field has text. Both
 * the send action on the confirmation field and the floating button call performRegistration,
 * which checks the input in order and stops at the first failure. On success it re-initialises the
 * browser data managers, sets up purchases and push registration, and refreshes the account
 * status. It then shows the root fragment, locks local security, and opens onboarding for trial
 * accounts.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.activity.WelcomeOnBoardActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.HistoryManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.browser.SessionManager;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.SingleAsyncOperationListener;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.services.google.cloud.PushNotificationsRegistration;
import com.dordezo.privatebrowser.app.util.Constants;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.LinkClickableCheckBox;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

public class RegistrationFragment extends AbstractFragment {

    private EditText loginET;
    private EditText passwordET;
    private EditText repeat;

    private FloatingActionButton fab;

    /**
     * Registration cannot go ahead until termsCheckbox is checked; the state of
     * marketingMailCheckbox is passed to registerKS.
     */
    private LinkClickableCheckBox termsCheckbox, marketingMailCheckbox;
    
    @Override
    public boolean canLock() {
        return false;
    }

    @Override
    public boolean goBackByStack() {
        PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false);
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View mainView = setContentView(R.layout.registration_fragment);

        loginET = findViewById(R.id.loginTV);
        passwordET = findViewById(R.id.passwordTV);
        repeat = findViewById(R.id.confirmPasswordTV);
        termsCheckbox = findViewById(R.id.register_terms_and_conditions_checkbox);
        marketingMailCheckbox = findViewById(R.id.marketing_emails_checkbox);

        //fix edit text padding
        loginET.setPadding(loginET.getPaddingLeft(), loginET.getPaddingTop(), (int) getResources().getDimension(R.dimen.layout_height_32dp), loginET.getPaddingBottom());
        passwordET.setPadding(passwordET.getPaddingLeft(), passwordET.getPaddingTop(), (int) getResources().getDimension(R.dimen.layout_height_32dp), passwordET.getPaddingBottom());
        repeat.setPadding(repeat.getPaddingLeft(), repeat.getPaddingTop(), (int) getResources().getDimension(R.dimen.layout_height_32dp), repeat.getPaddingBottom());

        // The clear buttons start hidden; the text watchers below show or hide them as each field
        // gains or loses text.
        View clearLogin = findViewById(R.id.clearLogin);
        clearLogin.setOnClickListener(view -> loginET.setText(""));
        clearLogin.setVisibility(View.INVISIBLE);

        View clearPassword = findViewById(R.id.clearPassword);
        clearPassword.setOnClickListener(view -> passwordET.setText(""));
        clearPassword.setVisibility(View.INVISIBLE);

        View clearRepeatPassword = findViewById(R.id.clearRepeatPassword);
        clearRepeatPassword.setOnClickListener(view -> repeat.setText(""));
        clearRepeatPassword.setVisibility(View.INVISIBLE);

        loginET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field hides its button with INVISIBLE, which keeps the button's layout
                // space, so the field does not shift when the button appears.
                if (charSequence.length() == 0) {
                    clearLogin.setVisibility(View.INVISIBLE);
                } else {
                    clearLogin.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        passwordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 0) {
                    clearPassword.setVisibility(View.INVISIBLE);
                } else {
                    clearPassword.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        repeat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 0) {
                    clearRepeatPassword.setVisibility(View.INVISIBLE);
                } else {
                    clearRepeatPassword.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Only the send action is consumed; returning false for other actions leaves them to the
        // default editor handling.
        repeat.setImeOptions(EditorInfo.IME_ACTION_SEND);
        repeat.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                performRegistration();
                ViewUnit.hideSoftInput(v);
                return true;
            }
            return false;
        });

        fab = findViewById(R.id.fabButton);
        fab.setOnClickListener(view -> performRegistration());

        return mainView;
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing the fields each time the view is created shows a blank form, and the empty text
        // also makes the watchers hide the clear buttons again.
        loginET.setText("");
        passwordET.setText("");
        repeat.setText("");
        termsCheckbox.setChecked(false);
        marketingMailCheckbox.setChecked(false);

        // The fab is laid out again after 200 ms; the null check covers a field that has become
        // null by the time the delayed call runs.
        fab.postDelayed(() -> { if (fab != null) fab.requestLayout();},200);
    }

    private void performRegistration() {
        FragmentActivity activity = getActivity();

        // Without a host activity nothing happens, because registerKS needs the activity below.
        if (activity == null) {
            return;
        }

        String login = loginET.getText().toString();
        if (login.isEmpty() || !Constants.VALID_EMAIL_REGEX.matcher(login).matches()) {
            showSnackbar(getString(R.string.S_INVALID_EMAIL));
            return;
        }
        String password = passwordET.getText().toString();
        String confirmPassword = repeat.getText().toString();

        // The password checks run in this order: minimum length, then the allowed-character regex,
        // then a check for leading or trailing whitespace (trim must not change it), then equality
        // with the confirmation field. Each check shows its own message.
        if (password.length() < Constants.MIN_PASSWORD_LENGTH) {
            showSnackbar(getString(R.string.S_SMALL_PASS_ALERT));
            return;
        } else {
            if (!Constants.VALID_PASS_REGEX.matcher(password).matches()
                    || !password.trim().equals(password)) {
                showSnackbar(getString(R.string.S_PASS_INVALID_SYMBOLS));
                return;
            }
            if (!password.equals(confirmPassword)) {
                showSnackbar(getString(R.string.S_INVALID_CONFIRMATION));
                return;
            }
        }

        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            showSnackbar(getString(R.string.S_EMPTY_FIELDS));
            return;
        }

        // An unchecked terms box gives no message and only moves focus to it. In touch mode
        // requestFocus has no effect on a view that is not focusable in touch mode, so the flag is
        // turned on just for the call and turned off again.
        if (!termsCheckbox.isChecked()) {
            termsCheckbox.setFocusableInTouchMode(true);
            termsCheckbox.requestFocus();
            termsCheckbox.setFocusableInTouchMode(false);
            return;
        }

        if (!repeat.getText().toString().equals(passwordET.getText().toString())) {
            showSnackbar(getString(R.string.S_PASSWORD_NOT_MATCH));
        } else {
            // The login is saved before the result is known, so it is kept even if registration
            // fails.
            ApplicationSettingsManager.getInstance().saveLastLogin(loginET.getText().toString());
            ProgressDialogController.getInstance().showProgressDialog("Registering", false);
            // The host activity must be an AbstractActivity for this cast; the same cast is
            // repeated in openNextScreen.
            KSAsyncFacade.getInstance().registerKS((AbstractActivity) activity, loginET.getText().toString(), passwordET.getText().toString(), marketingMailCheckbox.isChecked(), new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo registrationInfo) {
                    // These managers are re-initialised before the activity check, so they run
                    // even if the screen has gone away by the time the callback arrives.
                    QuickPagesManager.getInstance().init();
                    BookmarksManager.getInstance().init();
                    HistoryManager.getInstance().init();
                    SessionManager.getInstance().init();

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        PurchaseManager.getInstance().setup();
                        new PushNotificationsRegistration(getContext()).send();
                        // The toast and the status refresh are posted to the main thread through
                        // the activity captured at the start of performRegistration.
                        activity.runOnUiThread(() -> {
                            BrowserToast.show(PrivateBrowserApplication.getInstance().getApplicationContext(), R.string.S_NEED_CONFIRM_EMAIL);
                            // Both success and failure of the status refresh lead to
                            // openNextScreen, so a failed refresh does not block the user from
                            // moving on.
                            KSAsyncFacade.getInstance().refreshAccountStatus(new SingleAsyncOperationListener<Void>() {
                                @Override
                                public void onSingleTaskCompleted(Void aVoid) {
                                    openNextScreen();
                                    // Onboarding is started only for a known trial status;
                                    // NO_HISTORY keeps that activity out of the back history once
                                    // the user leaves it.
                                    if (KSAsyncFacade.getInstance().getAccountStatus() != null && KSAsyncFacade.getInstance().getAccountStatus().isTrial()) {
                                        Intent intent = new Intent(activity, WelcomeOnBoardActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        activity.startActivity(intent);
                                    }
                                }

                                @Override
                                public void onSingleTaskException(KSException e) {
                                    openNextScreen();
                                }
                            });
                        });
                    }
                }

                @Override
                public void onException(KSException ksException) {
                    // On failure the dialog is hidden and the server's localized message is shown;
                    // the entered fields are kept.
                    ProgressDialogController.getInstance().hideProgressDialog();
                    showSnackbar(ksException.getLocalizedMessage());
                }

                // This runs on the UI thread: it hides the dialog and shows the root fragment,
                // then tells UIUpdateManager subscribers to refresh. Local security is initialised
                // with the current activity before lock() is called.
                private void openNextScreen() {
                    runOnUiThread(() -> {
                        ProgressDialogController.getInstance().hideProgressDialog();
                        PrivateBrowserFragmentManager.getInstance().showRootFragment();

                        UIUpdateManager.getInstance().updateUI();
                        LocalSecurityManager.getInstance().init((AbstractActivity) getActivity());
                        LocalSecurityManager.getInstance().lock();
                    });
                }
            });
        }
    }
}
