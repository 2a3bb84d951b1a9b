/*
 * Presents the sign-in screen: a list with Facebook, Google, sign-in and sign-up entries, plus a
 * skip button. Facebook and Google first open a terms dialog, and only after the terms box is
 * ticked is the matching social login started with the shared authCallback. On success the
 * callback initialises the browser data managers, purchases and push registration, then refreshes
 * the account status on the UI thread and opens the root screen, adding a welcome screen for trial
 * accounts. Skip logs out any signed-in user and then either returns to the browser or runs
 * first-start setup itself. An optional PBServer passed in the arguments goes to the sign-in
 * screen or sets up a proxy after login.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.activity.WelcomeOnBoardActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.HistoryManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.browser.SessionManager;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.SingleAsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.LoginListItem;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.services.google.cloud.PushNotificationsRegistration;
import com.dordezo.privatebrowser.app.social.TermsCheckboxesDialogListener;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.LinkClickableCheckBox;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.util.ArrayList;
import java.util.List;

public class LoginActionFragment extends AbstractFragment {

    /**
     * Argument key for a Serializable PBServer; onViewCreated reads it into selectedServer.
     */
    public static final String SELECTED_SERVER = "SELECTED_SERVER";
    private static final String LOG_TAG = LoginActionFragment.class.getSimpleName();
    /**
     * Stays null unless the arguments carry SELECTED_SERVER; read later by the sign-in click and
     * by openNextScreen.
     */
    PBServer selectedServer;

    /**
     * One callback instance serves both the Facebook and the Google login, so both flows end the
     * same way.
     */
    private final AsyncOperationListener<KSAccountUserInfo> authCallback =
            new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo userInfo) {
                    // These four inits run before the activity check, so they happen even if the
                    // screen has gone away by the time login completes.
                    QuickPagesManager.getInstance().init();
                    BookmarksManager.getInstance().init();
                    HistoryManager.getInstance().init();
                    SessionManager.getInstance().init();
                    final Activity activity = getActivity();
                    // Everything after this needs a live activity for context, UI-thread posting
                    // and navigation, so it is skipped when the activity is gone or finishing.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    PurchaseManager.getInstance().setup();
                    PushNotificationsRegistration pushNotificationsRegistration =
                            new PushNotificationsRegistration(LoginActionFragment.this.getContext());
                    pushNotificationsRegistration.send();
                    // Both outcomes of the status refresh call openNextScreen, so a failed refresh
                    // still moves the user past the login screen.
                    activity.runOnUiThread(() -> KSAsyncFacade.getInstance().refreshAccountStatus(new SingleAsyncOperationListener<Void>() {
                        @Override
                        public void onSingleTaskCompleted(Void result) {
                            openNextScreen(activity);

                            // The trial check runs only when the refresh succeeded and returned a
                            // status; the welcome activity starts in a new task, is kept out of
                            // recents and is not kept in history once the user leaves it.
                            if(KSAsyncFacade.getInstance().getAccountStatus() != null && KSAsyncFacade.getInstance().getAccountStatus().isTrial()) {
                                Intent intent = new Intent(activity, WelcomeOnBoardActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                activity.startActivity(intent);
                            }
                        }

                        // A failed refresh skips the trial check, so no welcome screen is shown.
                        public void onSingleTaskException(KSException e) {
                            openNextScreen(activity);
                        }
                    }));
                }

                public void onException(KSException e) {
                    ProgressDialogController.getInstance().hideProgressDialog();
                    // The progress dialog is hidden on every failure. No toast is shown for a null
                    // exception or for response code SOCIAL_AUTH_FAIL.
                    if (getActivity() != null && e != null && e.getResponse().getResponseCode() != AuthManager.SOCIAL_AUTH_FAIL) {
                        // getActivity is checked again inside the posted runnable because the
                        // fragment can detach between posting and running.
                        getActivity().runOnUiThread(() -> {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // Hides the progress dialog shown by the login click, shows the root screen, then
                // updates the UI and initialises and applies local security with the host
                // activity. When a server was passed in, a proxy connection to it is set up last.
                final void openNextScreen(Activity activity) {
                    LoginActionFragment.this.runOnUiThread(() -> {
                        ProgressDialogController.getInstance().hideProgressDialog();
                        PrivateBrowserFragmentManager.getInstance().showRootFragment();
                        // The static flag is cleared before the purchase screen is shown, so it is
                        // shown once and not again on a later login.
                        if(PrivateBrowserActivity.showPurchasePush){
                            PrivateBrowserActivity.showPurchasePush = false;
                            PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
                        }
                        UIUpdateManager.getInstance().updateUI();
                        // The cast needs the host activity to be an AbstractActivity, or it throws
                        // ClassCastException.
                        LocalSecurityManager.getInstance().init((AbstractActivity) activity);
                        // do lock app if local security is enabled
                        LocalSecurityManager.getInstance().lock();

                        if (selectedServer != null) {
                            KSAsyncFacade.getInstance().setupProxyConnection(activity, selectedServer);
                        }
                    });
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Wires the skip button, builds the login list and records that the app has been launched;
        // selectedServer is not yet set here because onViewCreated runs afterwards.
        View view = setContentView(R.layout.login_action_fragment);

        findViewById(R.id.skipAuthButton).setOnClickListener(v -> {
            PrivateBrowserApplication.getInstance().trackEvent(getResources().getString(R.string.authorization_category),
                    getResources().getString(R.string.skip_action));

            // we need to make an user be logged out
            if (AuthManager.getInstance().isLoggedIn()) {
                // Logout is started with a null listener, so nothing here reacts to its result.
                AuthManager.getInstance().logout((AbstractActivity) getActivity(), null);
            }

            // When the browser fragment is already added, this screen sits on top of it and
            // popping the back stack returns there. Otherwise this is a first start, and it runs
            // setup like the login success path, but without SessionManager init, the account
            // refresh or a proxy connection.
            if (PrivateBrowserFragmentManager.getInstance().isBrowserFragmentAdded()) {
                PrivateBrowserFragmentManager.getInstance().popBackStack(-1);
            } else { // means we are in initial start state
                QuickPagesManager.getInstance().init();
                BookmarksManager.getInstance().init();
                HistoryManager.getInstance().init();
                PurchaseManager.getInstance().setup();

                PushNotificationsRegistration pushNotificationsRegistration = new PushNotificationsRegistration(getContext());
                pushNotificationsRegistration.send();

                UIUpdateManager.getInstance().updateUI();
                PrivateBrowserFragmentManager.getInstance().showRootFragment();
                LocalSecurityManager.getInstance().init((AbstractActivity) getActivity());

                // do lock app if local security is enabled
                LocalSecurityManager.getInstance().lock();
            }


        });

        initLoginActionList();

        // saving launched state
        ApplicationSettingsManager.getInstance().setLaunched(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clicks on the list happen after this runs, so the sign-in entry sees the server read
        // here.
        if (getArguments() != null && getArguments().containsKey(SELECTED_SERVER)) {
            selectedServer = (PBServer) getArguments().getSerializable(SELECTED_SERVER);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The four entries are matched by reference in the click handler, not by position, so
     * reordering the adds below changes only the display order.
     */
    private void initLoginActionList() {
        final LoginListItem facebookListItem = new LoginListItem(
                getString(R.string.S_SIGN_WITH_FACEBOOK),
                R.drawable.ic_facebook,
                getLayoutInflater());

        final LoginListItem googleListItem = new LoginListItem(
                getString(R.string.S_SIGN_WITH_GOOGLE),
                R.drawable.icon_auth_google,
                getLayoutInflater());

        final LoginListItem signInListItem = new LoginListItem(
                getString(R.string.S_SIGN_IN),
                R.drawable.ic_dordezo_id,
                getLayoutInflater());

        final LoginListItem createListItem = new LoginListItem(
                getString(R.string.S_SIGN_UP),
                R.drawable.ic_create_dordezo_id,
                getLayoutInflater());

        final ListView listView = findViewById(R.id.listView);
        final List<ListItem> items = new ArrayList<>();

        items.add(facebookListItem);
        items.add(googleListItem);
        items.add(signInListItem);
        items.add(createListItem);

        listView.setAdapter(new ListAdapter(getActivity(), items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            LogUtil.d(LOG_TAG, "onItemClick " + position);
            // position indexes the same list that was given to the adapter, so it maps back to the
            // clicked entry.
            final ListItem item = items.get(position);

            if (item == facebookListItem) {
                createTermsCheckboxesDialog(emailAgree -> {
                    // The fragment may have detached while the terms dialog was open; without a
                    // context, getString and getActivity below cannot be used.
                    if (getContext() == null) {
                        return;
                    }
                    // This progress dialog is hidden again by authCallback, either in onException
                    // or in openNextScreen.
                    ProgressDialogController.getInstance().showProgressDialog(getString(R.string.S_LOGGING_IN), false);
                    KSAsyncFacade.getInstance().authFacebook((AbstractActivity)getActivity(), emailAgree, authCallback);
                });
            } else if (item == googleListItem) {
                createTermsCheckboxesDialog(emailAgree -> {
                    if (getContext() == null) {
                        return;
                    }
                    ProgressDialogController.getInstance().showProgressDialog(getString(R.string.S_LOGGING_IN), false);
                    KSAsyncFacade.getInstance().authGoogle((AbstractActivity)getActivity(), emailAgree, authCallback);
                });
            } else if (item == signInListItem) {
                // Only the sign-in screen receives selectedServer; registration is opened without
                // it.
                PrivateBrowserFragmentManager.getInstance().showSignInFragment(selectedServer);
            } else if (item == createListItem) {
                PrivateBrowserFragmentManager.getInstance().showRegistrationFragment();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public boolean canLock() {
        return false;
    }

    /**
     * Calls the listener only after the terms box is ticked and the positive button is pressed,
     * passing whether the email box is ticked. Cancel or dismissing the dialog never calls it.
     */
    public void createTermsCheckboxesDialog(TermsCheckboxesDialogListener listener) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.terms_checkboxes_dialog_content, null);

        LinkClickableCheckBox cbTerms = dialogView.findViewById(R.id.cb_terms_agree);
        LinkClickableCheckBox cbEmailAgree = dialogView.findViewById(R.id.cb_email_agree);


        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(dialogView, true)
                .positiveText(getActivity().getString(R.string.S_SIGN_IN_SETTINGS))
                .theme(Theme.LIGHT)
                .cancelable(true)
                .negativeText(android.R.string.cancel)
                .onNegative((d, which) ->
                        d.dismiss())
                .onPositive((d, which) -> {
                    // This check repeats the button's enabled state, so a press cannot go through
                    // with the terms box unticked.
                    if (cbTerms.isChecked()) {
                        listener.onTermsAccepted(cbEmailAgree.isChecked());
                        d.dismiss();
                    }
                }).build();
        // Matches the button to the box's starting state, since the change listener below fires
        // only on later changes.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(cbTerms.isChecked());
        cbTerms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(isChecked);
        });
        // When the activity is finishing the dialog is never shown, so the listener is never
        // called.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
    }
}
