/*
 * Runs the sign-in screen, with login and password fields, a send action and a floating button
 * that both go to performLogin, and a forgot-password link that requests a recovery mail for the
 * typed login. performLogin stores the login, shows a progress dialog and authenticates through
 * KSAsyncFacade, reporting to authCallback. On success the callback initialises the browser data
 * managers, purchases and push registration, refreshes the account status and then calls
 * openNextScreen, which shows the root fragment, locks local security and sets up a proxy when a
 * server came in the arguments. Trial accounts also get the welcome onboarding activity. Field
 * text and focus survive a configuration change by being captured before the superclass call and
 * written back after it.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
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
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.services.google.cloud.PushNotificationsRegistration;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.util.IllegalFormatException;

public class SignInFragment extends AbstractFragment {
    /**
     * Filled in onViewCreated from the SELECTED_SERVER argument; when it stays null,
     * openNextScreen skips the proxy setup.
     */
    PBServer selectedServer;
    EditText loginEditText;
    private EditText passwordEditText;
    private FloatingActionButton fabButton;

    /**
     * Requires onCreateView to have run, since both fields are used without null checks. Text and
     * focus are captured and restored only while the fragment is visible and attached, but both
     * fields lose focus before the superclass call in every case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String email = "";
        String password = "";
        boolean isPasswordFocused = false;
        boolean isLoginFocused = false;
        if (!isHidden() && getActivity() != null && !isDetached()) {
            email = loginEditText.getText().toString();
            password = passwordEditText.getText().toString();
            isPasswordFocused = passwordEditText.isFocused();
            isLoginFocused = loginEditText.isFocused();
        }
        loginEditText.clearFocus();
        passwordEditText.clearFocus();

        super.onConfigurationChanged(newConfig);
        if (!isHidden() && getActivity() != null && !isDetached()) {
            loginEditText.setText(email);
            passwordEditText.setText(password);

            // Password focus takes priority. An empty, unfocused login leaves both fields without
            // focus. Any other case focuses the login: for example, login "a@b" with neither field
            // focused ends with the login focused, the keyboard shown and the cursor after the
            // third character.
            if (isPasswordFocused) {
                focusPasswordField(true);
            } else if (email.isEmpty() && !isLoginFocused) {
                loginEditText.clearFocus();
                passwordEditText.clearFocus();
            } else {
                // The runnable runs later from the view's queue, and getActivity() is read at that
                // time rather than now.
                loginEditText.post(() -> {
                    loginEditText.requestFocusFromTouch();
                    InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    lManager.showSoftInput(loginEditText, 0);
                    loginEditText.setSelection(loginEditText.getText().toString().length());
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View cv = setContentView(R.layout.sign_in_fragment);
        fabButton = findViewById(R.id.fabButton);
        loginEditText = findViewById(R.id.loginTV);
        passwordEditText = findViewById(R.id.passwordTV);
        // Only the right padding changes, set to the layout_height_32dp dimension; the other three
        // sides keep their values from the layout.
        loginEditText.setPadding(
            loginEditText.getPaddingLeft(),
            loginEditText.getPaddingTop(),
            (int) getResources().getDimension(R.dimen.layout_height_32dp),
            loginEditText.getPaddingBottom()
        );
        passwordEditText.setPadding(
            passwordEditText.getPaddingLeft(),
            passwordEditText.getPaddingTop(),
            (int) getResources().getDimension(R.dimen.layout_height_32dp),
            passwordEditText.getPaddingBottom()
        );

        // Each clear button starts invisible, and its field's watcher shows it while the field has
        // text. Because setText at the end of this method fires the watcher, a prefilled login
        // shows its clear button.
        View clearLogin = findViewById(R.id.clearLogin);
        clearLogin.setVisibility(View.INVISIBLE);
        clearLogin.setOnClickListener(v -> loginEditText.setText(""));

        View clearPassword = findViewById(R.id.clearPassword);
        clearPassword.setVisibility(View.INVISIBLE);
        clearPassword.setOnClickListener(v -> passwordEditText.setText(""));

        loginEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    clearLogin.setVisibility(View.INVISIBLE);
                } else {
                    clearLogin.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    clearPassword.setVisibility(View.INVISIBLE);
                } else {
                    clearPassword.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The send action logs in and hides the keyboard twice, once at once and once from a
        // posted callback. It returns true to consume the action; any other action id returns
        // false and is left to default handling.
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                performLogin();
                ViewUnit.hideSoftInput(v);
                passwordEditText.post(() -> ViewUnit.hideSoftInput(passwordEditText));
                return true;
            }
            return false;
        });

        // Recovery needs a non-empty login, otherwise only the S_REQUEST_LOGIN snackbar appears. A
        // false result hides the dialog and shows nothing.
        findViewById(R.id.forgotPassword).setOnClickListener(v -> {
            if (!loginEditText.getText().toString().equals("")) {
                ProgressDialogController.getInstance().showProgressDialog(getString(R.string.S_PROCESSING), false);
                KSAsyncFacade.getInstance().recoverPass(loginEditText.getText().toString(), new AsyncOperationListener<Boolean>() {
                    @Override
                    public void onCompleted(Boolean success) {
                        ProgressDialogController.getInstance().hideProgressDialog();
                        if (success) {
                            // The login is read again when the result arrives, so the message
                            // names whatever the field holds at completion time, not at request
                            // time.
                            showSnackbar(String.format(
                                    getString(R.string.S_RECOVERY_MAIL_SENT),
                                    loginEditText.getText().toString()));
                        }
                    }

                    @Override
                    public void onException(KSException ksException) {
                        ProgressDialogController.getInstance().hideProgressDialog();
                        showSnackbar(ksException.getMessage());
                    }
                });
            } else {
                showSnackbar(getString(R.string.S_REQUEST_LOGIN));
            }
        });

        // Unlike the send action, the button hides the keyboard only through a posted callback,
        // which runs after performLogin has started.
        fabButton.setOnClickListener(v -> {
            passwordEditText.post(() -> ViewUnit.hideSoftInput(passwordEditText));
            performLogin();
        });

        loginEditText.setText(ApplicationSettingsManager.getInstance().getLastLogin());

        // The password gets focus only when the fragment is visible; focusPasswordField also does
        // nothing while the login is empty.
        if (!isHidden()) {
            focusPasswordField(false);
        }
        return cv;
    }

    /**
     * With force false, the call is skipped when the login field is empty. onConfigurationChanged
     * passes true to restore password focus whatever the login holds. The posted runnable focuses
     * the field, shows the keyboard and puts the cursor at the end.
     */
    private void focusPasswordField(boolean force) {
        if (force || !TextUtils.isEmpty(loginEditText.getText().toString())) {
            passwordEditText.post(() -> {
                passwordEditText.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(passwordEditText, 0);
                passwordEditText.setSelection(passwordEditText.getText().toString().length());
            });
        }
    }

    /**
     * Both fields must be non-empty, or the S_EMPTY_FIELDS snackbar is shown. The login is saved
     * before authentication, so it is kept as the last login even when sign-in then fails. The
     * host activity is cast to AbstractActivity for the call.
     */
    private void performLogin() {
        if (!loginEditText.getText().toString().equals("") && !passwordEditText.getText().toString().equals("")) {
            ApplicationSettingsManager.getInstance().saveLastLogin(loginEditText.getText().toString());
            ProgressDialogController.getInstance().showProgressDialog(getString(R.string.S_LOGGING_IN), false);
            KSAsyncFacade.getInstance().
                    authWithLogin(loginEditText.getText().toString(),
                            passwordEditText.getText().toString(),
                            (AbstractActivity) getActivity(), authCallback);
        } else {
            showSnackbar(getString(R.string.S_EMPTY_FIELDS));
        }
    }

    /**
     * Reports the result of authWithLogin from performLogin. Success leads to openNextScreen
     * whether or not the status refresh succeeds; failure shows a toast.
     */
    private final AsyncOperationListener<KSAccountUserInfo> authCallback = new AsyncOperationListener<KSAccountUserInfo>() {
        @Override
        public void onCompleted(KSAccountUserInfo ksAccountUserInfo) {
            // The four data managers are initialised before the activity check, so they run even
            // when the activity is gone. A null or finishing activity skips all the remaining
            // setup and navigation.
            QuickPagesManager.getInstance().init();
            BookmarksManager.getInstance().init();
            HistoryManager.getInstance().init();
            SessionManager.getInstance().init();
            Activity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            PurchaseManager.getInstance().setup();
            new PushNotificationsRegistration(getContext()).send();

            // Both outcomes of the status refresh open the next screen. On success the onboarding
            // activity starts afterwards, but only when a status exists and reports a trial.
            // FLAG_ACTIVITY_NO_HISTORY keeps that activity out of the back stack once the user
            // leaves it.
            activity.runOnUiThread(() -> KSAsyncFacade.getInstance().refreshAccountStatus(new SingleAsyncOperationListener<Void>() {
                @Override
                public void onSingleTaskCompleted(Void aVoid) {
                    openNextScreen(activity);
                    if (KSAsyncFacade.getInstance().getAccountStatus() != null && KSAsyncFacade.getInstance().getAccountStatus().isTrial()) {
                        Intent intent = new Intent(activity, WelcomeOnBoardActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                    }
                }

                @Override
                public void onSingleTaskException(KSException ksException) {
                    openNextScreen(activity);
                }
            }));
        }

        @Override
        public void onException(KSException ex) {
            // The dialog is hidden even when the fragment is detached; the toast needs an
            // activity.
            ProgressDialogController.getInstance().hideProgressDialog();

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    String msg;
                    try {
                        // The server message is used as a format string with the login as its
                        // argument; a message that does not format is logged and shown
                        // unformatted, and no message at all gives the general error.
                        msg = ex.getMessage() != null ? String.format(ex.getMessage(), loginEditText.getText()) : getString(R.string.S_GENERAL_ERROR);
                    } catch (IllegalFormatException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        msg = ex.getMessage();
                    }
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                });
            }
        }

        // Hides the progress dialog, shows the root fragment and refreshes the UI. Local security
        // is initialised with the activity before lock is called on it.
        void openNextScreen(final Activity activity) {
            runOnUiThread(() -> {
                ProgressDialogController.getInstance().hideProgressDialog();

                PrivateBrowserFragmentManager.getInstance().showRootFragment();
                UIUpdateManager.getInstance().updateUI();
                LocalSecurityManager.getInstance().init((AbstractActivity) activity);
                LocalSecurityManager.getInstance().lock();

                if (selectedServer != null) {
                    KSAsyncFacade.getInstance().setupProxyConnection(activity, selectedServer);
                }
            });
        }
    };

    /**
     * Each new view clears the password and resets the login to the stored last login. Unlike
     * onCreateView, the password focus request here does not check whether the fragment is hidden.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(LoginActionFragment.SELECTED_SERVER)) {
                selectedServer = (PBServer) getArguments().getSerializable(LoginActionFragment.SELECTED_SERVER);
            }
        }

        String lastLogin = ApplicationSettingsManager.getInstance().getLastLogin();
        loginEditText.setText(lastLogin);
        passwordEditText.setText("");

        focusPasswordField(false);

        // The floating button gets one extra layout pass 200 ms later, guarded in case the field
        // has been cleared by then.
        fabButton.postDelayed(() -> {
            if (fabButton != null) {
                fabButton.requestLayout();
            }
        }, 200L);
    }

    /**
     * Back navigation shows the login action fragment; the method always returns false.
     */
    @Override
    public boolean goBackByStack() {
        PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false);
        return false;
    }

    /**
     * Not nested, and canLock below always returns false as well.
     */
    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public boolean canLock() {
        return false;
    }
}
