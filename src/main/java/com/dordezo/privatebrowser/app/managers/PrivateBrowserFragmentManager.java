/*
 * Single app-wide instance of the fragment controller. Each screen method builds a new fragment,
 * sets arguments or edit mode where needed, and passes it to showFragment, so the lock and
 * duplicate-tag rules apply to it. startApplication picks the first screen from the login state.
 * Logged-in users get the browser root, and either a login-action screen or a lock followed by
 * silent authentication. Other users get the server list on first launch and the login-action
 * screen after that. showLockFragment shows a lock screen for a security type and then locks the
 * controller.
 */
package com.dordezo.privatebrowser.app.managers;

import android.os.Bundle;
import android.widget.Toast;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.HistoryManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.browser.SessionManager;
import com.dordezo.privatebrowser.app.fragments.AboutUsFragment;
import com.dordezo.privatebrowser.app.fragments.AccountFragment;
import com.dordezo.privatebrowser.app.fragments.DownloadsFragment;
import com.dordezo.privatebrowser.app.fragments.FingerprintLocalSecurityFragment;
import com.dordezo.privatebrowser.app.fragments.InformationFragment;
import com.dordezo.privatebrowser.app.fragments.LoginActionFragment;
import com.dordezo.privatebrowser.app.fragments.NotificationCenterFragment;
import com.dordezo.privatebrowser.app.fragments.PurchaseFragment;
import com.dordezo.privatebrowser.app.fragments.RateUsFragment;
import com.dordezo.privatebrowser.app.fragments.RegistrationFragment;
import com.dordezo.privatebrowser.app.fragments.SalesBannerFragment;
import com.dordezo.privatebrowser.app.fragments.SecuritySettingsFragment;
import com.dordezo.privatebrowser.app.fragments.ServerListFragment;
import com.dordezo.privatebrowser.app.fragments.SettingsFragment;
import com.dordezo.privatebrowser.app.fragments.SignInFragment;
import com.dordezo.privatebrowser.app.fragments.TabsFragment;
import com.dordezo.privatebrowser.app.fragments.WeRecommendFragment;
import com.dordezo.privatebrowser.app.fragments.security.PasswordLocalSecurityFragment;
import com.dordezo.privatebrowser.app.fragments.security.PatternSecurityFragment;
import com.dordezo.privatebrowser.app.fragments.security.PatternSetLocalSecurityFragment;
import com.dordezo.privatebrowser.app.fragments.security.PinSecurityFragment;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurity;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityFragment;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.services.google.cloud.PushNotificationsRegistration;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

public class PrivateBrowserFragmentManager extends PrivateBrowserFragmentController {

    private static final String LOG_TAG = PrivateBrowserFragmentManager.class.getSimpleName();

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still create a single
     * instance.
     */
    private static PrivateBrowserFragmentManager instance;

    private PrivateBrowserFragmentManager() {
        super();
    }

    public static synchronized PrivateBrowserFragmentManager getInstance() {
        if (instance == null) {
            instance = new PrivateBrowserFragmentManager();
        }

        return instance;
    }

    public void showTabsFragment() {
        LogUtil.v(LOG_TAG, "showTabsFragment");

        showFragment(new TabsFragment());
    }

    public void showAccountFragment() {
        showFragment(new AccountFragment());
    }

    /**
     * With false no back-stack entry is added, so back does not return to the list;
     * popBackStack(-1) removes such fragments in its cleanup loop.
     */
    public void showServerListFragment(boolean isAddToBackStack) {
        LogUtil.v(LOG_TAG, "showServerListFragment");

        showFragment(new ServerListFragment(), isAddToBackStack);
    }

    public void showWeRecommendFragment() {
        LogUtil.v(LOG_TAG, "showServerListFragment");

        showFragment(new WeRecommendFragment());
    }

    public void showNotificationCenterFragment() {
        LogUtil.v(LOG_TAG, "showServerListFragment");

        showFragment(new NotificationCenterFragment());
    }

    public void showLoginActionFragment(boolean isAddToBackStack) {
        showLoginActionFragment(isAddToBackStack, null);
    }

    /**
     * Without a back-stack entry, the stack is cleared first so the login screen replaces
     * everything but the browser. The server goes under "SELECTED_SERVER"; the bundle is attached
     * even when empty, so the fragment always receives arguments.
     */
    public void showLoginActionFragment(boolean isAddToBackStack, PBServer server) {
        LogUtil.v(LOG_TAG, "showLoginActionFragment");

        if (!isAddToBackStack) {
            popBackStack(-1);
        }

        LoginActionFragment fragment = new LoginActionFragment();

        Bundle arguments = new Bundle();

        if (server != null) {
            arguments.putSerializable("SELECTED_SERVER", server);
        }

        fragment.setArguments(arguments);

        showFragment(fragment, isAddToBackStack);
    }

    /**
     * Shown without a back-stack entry and without clearing the stack first.
     */
    public void showSignInFragment(PBServer server) {
        LogUtil.v(LOG_TAG, "showSignInFragment");

        SignInFragment fragment = new SignInFragment();

        Bundle arguments = new Bundle();

        if (server != null) {
            arguments.putSerializable("SELECTED_SERVER", server);
        }

        fragment.setArguments(arguments);

        showFragment(fragment, false);
    }

    public void showRegistrationFragment() {
        LogUtil.v(LOG_TAG, "showRegistrationFragment");

        showFragment(new RegistrationFragment(), false);
    }

    public void showDownloadFragment() {
        LogUtil.v(LOG_TAG, "showDownloadFragment");

        showFragment(new DownloadsFragment());
    }

    public void showSettingsFragment() {
        LogUtil.v(LOG_TAG, "showSettingsFragment");

        showFragment(new SettingsFragment());
    }

    public void showPurchaseFragment() {
        LogUtil.v(LOG_TAG, "showPurchaseFragment");

        showFragment(new PurchaseFragment());
    }

    public void showLocalSecuritySettingsFragment() {
        LogUtil.v(LOG_TAG, "showSecurityFragment");

        showFragment(new SecuritySettingsFragment());
    }

    public void showInformationFragment() {
        LogUtil.v(LOG_TAG, "showInformationFragment");

        showFragment(new InformationFragment());
    }

    public void showSalesBannerFragment() {
        LogUtil.v(LOG_TAG, "showSalesBannerFragment");

        showFragment(new SalesBannerFragment());
    }

    public void showRateUsFragment() {
        LogUtil.v(LOG_TAG, "showRateUsFragment");

        showFragment(new RateUsFragment());
    }

    public void showFingerprintLocalSecurityFragment(boolean isEditMode) {
        FingerprintLocalSecurityFragment fragment = new FingerprintLocalSecurityFragment();
        fragment.setEditMode(isEditMode);

        showFragment(fragment);
    }

    /**
     * The edit methods set edit mode to true, while showLockFragment sets false on the same lock
     * fragment classes.
     */
    public void showPinEditLocalSecurityFragment() {
        PinSecurityFragment fragment = new PinSecurityFragment();
        fragment.setEditMode(true);

        showFragment(fragment);
    }

    public void showPatternEditLocalSecurityFragment() {
        PatternSetLocalSecurityFragment fragment = new PatternSetLocalSecurityFragment();
        fragment.setEditMode(true);

        showFragment(fragment);
    }

    public void showPasswordEditLocalSecurityFragment() {
        PasswordLocalSecurityFragment fragment = new PasswordLocalSecurityFragment();
        fragment.setEditMode(true);

        showFragment(fragment);
    }

    /**
     * Branches on AuthManager state. A social login that is not authorized adds the login-action
     * screen on the back stack over the browser. Any other unauthorized login locks the app and
     * starts silent authentication. An authorized login only gets the root and the data managers.
     */
    public void startApplication() {
        LogUtil.v(LOG_TAG, "startApplication");

        if (AuthManager.getInstance().isLoggedIn()) {
            showRootFragment();

            if (AuthManager.getInstance().isLoggedSocial() && !AuthManager.getInstance().isAuthorized()) {
                showLoginActionFragment(true);
            } else if (!AuthManager.getInstance().isAuthorized()) {

                showRootFragment();

                // The security manager is initialised with the activity before lock is called.
                LocalSecurityManager.getInstance().init(getActivity());
                LocalSecurityManager.getInstance().lock();

                // The callback posts its UI work with runOnUiThread, so it may arrive off the UI
                // thread. Purchase setup and push registration run on that thread directly.
                AuthManager.getInstance().silentAuth(getActivity(), new AsyncOperationListener<KSAccountUserInfo>() {
                    @Override
                    public void onCompleted(KSAccountUserInfo value) {
                        ProgressDialogController.getInstance().hideProgressDialog();

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            PurchaseManager.getInstance().setup();

                            PushNotificationsRegistration pushNotificationsRegistration = new PushNotificationsRegistration(getActivity());
                            pushNotificationsRegistration.send();

                            getActivity().runOnUiThread(() -> {
                                // On the UI thread, like the inits of every logged-in start below,
                                // which they would otherwise race. SessionManager is initialised
                                // only here, after silent auth succeeds.
                                QuickPagesManager.getInstance().init();
                                BookmarksManager.getInstance().init();
                                HistoryManager.getInstance().init();
                                SessionManager.getInstance().init();

                                PrivateBrowserFragmentManager.getInstance().showRootFragment();

                                // The static flag is cleared before the purchase screen opens, so
                                // one request opens it once.
                                if (PrivateBrowserActivity.showPurchasePush) {
                                    PrivateBrowserActivity.showPurchasePush = false;
                                    PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
                                }

                                UIUpdateManager.getInstance().updateUI();
                            });

                        }
                    }

                    @Override
                    public void onException(KSException ex) {

                        ProgressDialogController.getInstance().hideProgressDialog();

                        // SOCIAL_AUTH_FAIL responses show no toast. The progress dialog is hidden
                        // on every failure.
                        if (getActivity() != null && ex != null && ex.getResponse().getResponseCode() != AuthManager.SOCIAL_AUTH_FAIL) {
                            getActivity().runOnUiThread(() -> {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }

            // Runs on every logged-in start, whichever branch was taken above.
            QuickPagesManager.getInstance().init();
            BookmarksManager.getInstance().init();
            HistoryManager.getInstance().init();
        } else if (!ApplicationSettingsManager.getInstance().wasLaunched()) {
            showServerListFragment(false);
        } else {
            showLoginActionFragment(false);
        }
    }

    /**
     * Returns null for any other type, and showLockFragment then does nothing.
     */
    private LocalSecurityFragment getLocalSecurityFragment(LocalSecurity.SecurityType type) {
        switch (type) {
            case PIN:
                return new PinSecurityFragment();
            case PATTERN:
                return new PatternSecurityFragment();
            case PASSWORD:
                return new PasswordLocalSecurityFragment();
            case FINGERPRINT:
                return new FingerprintLocalSecurityFragment();
            default:
                return null;
        }
    }

    /**
     * showFragment runs before setLocked(true), because showFragment refuses screens once locked.
     * If the controller is already locked, no lock screen is shown and the lock stays on.
     */
    public void showLockFragment(LocalSecurity.SecurityType type) {
        LocalSecurityFragment fragment = getLocalSecurityFragment(type);

        if (fragment != null) {
            fragment.setEditMode(false);
            showFragment(fragment);
            PrivateBrowserFragmentManager.getInstance().setLocked(true);
        }
    }

    public void showAboutUsFragment() {
        showFragment(new AboutUsFragment());
    }

    /**
     * Empty body; calling it has no effect.
     */
    public void onApplicationStarted() {

    }
}
