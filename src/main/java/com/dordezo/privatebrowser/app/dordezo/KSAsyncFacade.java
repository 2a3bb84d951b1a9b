/*
 * A process-wide singleton that runs login, registration, server listing, account status,
 * geolocation and banner requests as tasks on its own executor, and reports results through
 * listener callbacks. It holds one shared account status object and the name of the connected
 * server; status changes reach every subscribed listener through notifyAccountStatusUpdated. A
 * proxy connection follows one chain: setupProxyConnection runs a silent login if needed,
 * requestProxyConnection checks or refreshes the account status, and setProxy installs a
 * connection callback before it starts the tunnel service. The connection callbacks keep the
 * current server and the saved LAST_SERVER value up to date, and restoreConnection reads that
 * value to reconnect. prepare passes the keys to the parent facade.
 */
package com.dordezo.privatebrowser.app.dordezo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSLocationCoordinate2D;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.HistoryManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.browser.SessionManager;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.interfaces.OnAccountStatusUpdateListener;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.dordezo.server.PBServerManager;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.managers.service_controller.SingleTaskServiceWrapper;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.networking.ConnectionCallback;
import com.dordezo.privatebrowser.app.security.networking.TunnelService;
import com.dordezo.privatebrowser.app.security.ssh.ServerConfigManager;
import com.dordezo.privatebrowser.app.social.AuthCredentials;
import com.dordezo.privatebrowser.app.standalone.NetworkChangeReceiver;
import com.dordezo.privatebrowser.app.util.AsyncThreadManager;
import com.dordezo.privatebrowser.app.util.AsyncViewUpdater;
import com.dordezo.privatebrowser.app.util.DateConverter;
import com.dordezo.privatebrowser.app.util.SalesBannerManager;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;
import com.dordezo.privatebrowser.model.SalesBanner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAsyncFacade extends KSExtendedFacade {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String LOG_TAG = KSAsyncFacade.class.getSimpleName();

    /**
     * Created lazily in getInstance, which is synchronized on the class.
     */
    private static KSAsyncFacade mInstance;

    /**
     * Starts the tunnel service in setProxy; closeConnection and stopService stop it.
     */
    private SingleTaskServiceWrapper tunnelServiceWrapper = new SingleTaskServiceWrapper(TunnelService.class);

    /**
     * A set, so subscribing the same listener twice still gives one callback per update. Screens
     * change it on the UI thread while updates go out on the executor, so it is copied on write.
     */
    private Set<OnAccountStatusUpdateListener> accountsUpdateListeners = new CopyOnWriteArraySet<>();

    /**
     * Every network or login step is submitted here, so the public methods return before the work
     * ends and results arrive only through the listeners.
     */
    private AsyncThreadManager executorService = new AsyncThreadManager();

    /**
     * Set only in onConnected and cleared on configure failure, connection failure or close;
     * setupProxyConnection compares its name with a new request to skip reconnecting to the same
     * server.
     */
    private PBServer currentServer;


    /**
     * One object that is changed in place through update and setters and is never reassigned in
     * this class, so a reference taken from getAccountStatus keeps showing later values.
     */
    private PBAccountStatus accountStatus = new PBAccountStatus();

    /**
     * Private, so the only instance is the one made by getInstance.
     */
    private KSAsyncFacade() { }

    /**
     * Get instance ks async facade.
     *
     * @return the ks async facade
     */
    public static synchronized KSAsyncFacade getInstance() {

        // Because the method is synchronized, two threads racing on the first call still receive
        // the same instance.
        if (mInstance == null) {
            mInstance = new KSAsyncFacade();
        }

        return mInstance;
    }

    /**
     * Gets account status.
     *
     * @return the account status
     */
    public PBAccountStatus getAccountStatus() {
        // refreshAccountStatus only queues a task, so this call returns the field as it is before
        // that task runs.
        if (accountStatus == null) {
            refreshAccountStatus();
        }
        return accountStatus;
    }

    /**
     * Subscribe to account status updates.
     *
     * @param listeners the listeners
     */
    public void subscribe(OnAccountStatusUpdateListener... listeners) {
        // The set drops duplicates, so adding an existing listener changes nothing.
        Collections.addAll(accountsUpdateListeners, listeners);
    }

    /**
     * Unsubscribe from account status updates.
     *
     * @param listeners the listeners
     */
    public void unsubscribe(OnAccountStatusUpdateListener... listeners) {
        // Listeners that were never subscribed are ignored by removeAll.
        this.accountsUpdateListeners.removeAll(Arrays.asList(listeners));
    }

    /**
     * Iterates a snapshot of the set, so listeners may subscribe or unsubscribe meanwhile; the
     * change counts from the next update.
     */
    final void notifyAccountStatusUpdated() {
        // Every listener gets the same shared status object, not a copy.
        for (OnAccountStatusUpdateListener listener : accountsUpdateListeners) {
            listener.onAccountStatusUpdated(accountStatus);
        }
    }

    /**
     * Prepare the facade with the application context and the given parameters.
     */
    public void prepare(
            String guid,
            String secret,
            String key) {

        // Uses the application-wide context, not an activity's, together with the given values.
        super.prepare(
                PrivateBrowserApplication.getInstance().getApplicationContext(),
                guid,
                secret,
                key);
    }

    /**
     * On success the caller's listener runs first, then the browsing data managers are reloaded,
     * the UI is refreshed and a sign-in event is tracked; on failure the error is forwarded and a
     * failed sign-in event is tracked.
     */
    public void authWithLogin(String email, String password, final AbstractActivity activity, AsyncOperationListener<KSAccountUserInfo> listener){

        executorService.submit(() -> {
            // Credentials are configured in the same task and before login, so the login call that
            // follows uses them.
            AuthManager.getInstance().setupDordeZoAuth(email, password);
            AsyncOperationListener<KSAccountUserInfo> listenerLogin = new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo result) {
                    listener.onCompleted(result);

                    initUserData();
                    UIUpdateManager.getInstance().updateUI();
                    // With a null activity no string resources can be read, so the tracking step
                    // is skipped but the listener is still called.
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.native_sign_in_action));
                    }
                }

                @Override
                public void onException(KSException exception) {
                    listener.onException(exception);
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.sign_in_failed_action));
                    }
                }
            };

            AuthManager.getInstance().login(activity, listenerLogin);
        });
    }

    /**
     * Same flow as authWithLogin but for Facebook sign-in; showResponse is passed on to the login
     * call unchanged.
     */
    public void authFacebook(final AbstractActivity activity, boolean showResponse, AsyncOperationListener<KSAccountUserInfo> listener){
        executorService.submit(() -> {
            AuthManager.getInstance().setupFacebookAuth();
            AsyncOperationListener<KSAccountUserInfo> listenerLogin = new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo result) {
                    listener.onCompleted(result);
                    initUserData();
                    UIUpdateManager.getInstance().updateUI();
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.facebook_action));
                    }
                }

                @Override
                public void onException(KSException exception) {
                    listener.onException(exception);
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.facebook_failed_action));
                    }
                }
            };
            AuthManager.getInstance().login(activity, showResponse, listenerLogin);

            // These four reloads run as soon as login returns inside this task, apart from
            // onCompleted, which reloads the same managers again through initUserData on success.
            QuickPagesManager.getInstance().init();
            BookmarksManager.getInstance().init();
            HistoryManager.getInstance().init();
            SessionManager.getInstance().init();
        });
    }

    /**
     * Same flow as authFacebook, using Google sign-in setup and Google tracking events.
     */
    public void authGoogle(final  AbstractActivity activity , boolean showResponse, AsyncOperationListener<KSAccountUserInfo> listener){
        executorService.submit(() -> {
            AuthManager.getInstance().setupGooglePlusAuth();
            AsyncOperationListener<KSAccountUserInfo> listenerLogin = new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo result) {
                    listener.onCompleted(result);
                    initUserData();
                    UIUpdateManager.getInstance().updateUI();
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.google_action));
                    }
                }

                @Override
                public void onException(KSException exception) {
                    listener.onException(exception);
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.google_failed_action));
                    }
                }
            };
            AuthManager.getInstance().login(activity, showResponse, listenerLogin);
            QuickPagesManager.getInstance().init();
            BookmarksManager.getInstance().init();
            HistoryManager.getInstance().init();
            SessionManager.getInstance().init();
        });
    }

    /**
     * Registers an account and, only if registration succeeds, logs in with it; the caller's
     * listener hears just the final outcome of the pair.
     */
    public void registerKS(AbstractActivity activity, String login, String password, boolean sendEmailPermission, AsyncOperationListener<KSAccountUserInfo> listener){
        executorService.submit(() -> {
            AsyncOperationListener<KSAccountUserInfo> listenerLogin = new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo result) {
                    // Unlike authWithLogin, data reload, UI refresh and tracking come before the
                    // caller's listener is told of success.
                    initUserData();
                    UIUpdateManager.getInstance().updateUI();
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.native_sign_up_action));
                    }
                    listener.onCompleted(result);
                }

                @Override
                public void onException(KSException exception) {
                    listener.onException(exception);
                    if (activity != null && PrivateBrowserApplication.getInstance() != null) {
                        PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.native_sign_up_failed_action));
                    }
                }
            };

            AsyncOperationListener<KSAccountUserInfo> listenerRegister = new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo result) {
                    // The running dialog is hidden and a new one shown, so its text changes to the
                    // logging-in message while login runs.
                    ProgressDialogController.getInstance().hideProgressDialog();
                    ProgressDialogController.getInstance().showProgressDialog(PrivateBrowserApplication.getInstance().getString(R.string.S_LOGGING_IN), false);

                    AuthManager.getInstance().login(activity, listenerLogin);
                }

                @Override
                public void onException(KSException exception) {
                    // A registration failure goes straight to the caller; no login is tried and no
                    // failure event is tracked.
                    listener.onException(exception);
                }
            };
            // Credentials are built inside the task from the given login and password.
            final AuthCredentials authCredentials = new AuthCredentials(login, password);
            AuthManager.getInstance().registerDordeZo(authCredentials, sendEmailPermission, listenerRegister);
        });
    }

    /**
     * Fetches the server list on the executor and hands it, or the error, to the listener.
     */
    public void getServersList(AsyncOperationListener<List<PBServer>> listener) {
        LogUtil.e(LOG_TAG, "getServersList");

        executorService.submit(() -> {
            PBServerManager pbManager = getServerManager();
            try {
                // The premium list is asked for only when the user is both logged in and
                // authorized; otherwise the free list is requested.
                boolean premiumServers = AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized();
                List<PBServer> fetchedServers = pbManager.getServers(premiumServers);

                // The listener may be null; the fetch still runs and its result is dropped.
                if (listener != null) {
                    listener.onCompleted(fetchedServers);
                }
            } catch (KSException e) {
                e.printStackTrace();

                if (listener != null) {
                    listener.onException(e);
                }
            }
        });
    }

    /**
     * The executor task only posts a confirmation dialog to the UI thread; every logout step runs
     * later, on that thread, when the positive button is pressed. activity must not be null.
     */
    public void logout(final AbstractActivity activity, AsyncOperationListener<Boolean> listener){
        executorService.submit(() -> {
            activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                    .title(R.string.S_ATTENTION)
                    .content(activity.getResources().getString(R.string.S_SIGN_OUT_CONFIRM))
                    .positiveText(activity.getString(R.string.S_OK))
                    .theme(Theme.LIGHT)
                    .negativeText(android.R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        if (PrivateBrowserApplication.getInstance() != null) {
                            PrivateBrowserApplication.getInstance().trackEvent(activity.getResources().getString(R.string.authorization_category), activity.getResources().getString(R.string.sign_out_action));
                        }
                        // Logout is started first, then local browsing data, purchases, the server
                        // list, local security and sales banners are reset and the UI refreshed,
                        // all without waiting for the logout listener.
                        AuthManager.getInstance().logout(activity, listener);
                        QuickPagesManager.getInstance().init();
                        BookmarksManager.getInstance().init();
                        HistoryManager.getInstance().init();
                        SessionManager.getInstance().init();

                        PurchaseManager.getInstance().onFinish();

                        ServerConfigManager.clearServerList();
                        LocalSecurityManager.getInstance().clearLocalSecurity();
                        UIUpdateManager.getInstance().updateUI();
                        SalesBannerManager.clear();
                    }).build().show());
        });
    }

    public void recoverPass(String login, AsyncOperationListener<Boolean> listener){
        // The listener is passed straight to AuthManager, so this class adds no handling of the
        // result.
        executorService.submit(() -> AuthManager.getInstance().recoverPassword(login, listener));
    }

    /**
     * Gets account status from the server.
     * Updated account status is accessible via {@link #getAccountStatus()}
     */
    public void refreshAccountStatus() {

        // Errors are printed and dropped; subscribers are notified only when the status fetch
        // succeeds.
        executorService.submit(() -> {

            // The listener only turns success into a subscriber notification; its failure handler
            // does nothing.
            SingleAsyncOperationListener<Void> taskListener = new SingleAsyncOperationListener<Void>() {

                @Override
                public void onSingleTaskCompleted(Void result) {
                    notifyAccountStatusUpdated();
                }

                @Override
                public void onSingleTaskException(KSException exception) {
                }
            };

            try {
                KSAccountStatus status = getAccountManager().getStatus();
                // The status is updated in place, so no subscriber has to fetch a new object.
                accountStatus.update(status);
                taskListener.onSingleTaskCompleted(null);

            } catch (KSException e) {
                e.printStackTrace();
                taskListener.onSingleTaskException(e);
            }

        });
    }

    /**
     * Runs a plain login on the executor with the caller's listener and no tracking or data
     * reload.
     */
    public void authorize(final AbstractActivity activity, AsyncOperationListener<KSAccountUserInfo> listener){
        executorService.submit(() -> {
            AuthManager.getInstance().login(activity, listener);
        });
    }

    /**
     * Variant that reports the outcome to the given listener instead of the subscribers; listener
     * must not be null, as both branches call it.
     */
    public void refreshAccountStatus(SingleAsyncOperationListener<Void> listener) {
        executorService.submit(() -> {
                    try {
                        KSAccountStatus status = getAccountManager().getStatus();
                        accountStatus.update(status);
                        listener.onSingleTaskCompleted(null);

                    } catch (KSException e) {
                        e.printStackTrace();
                        listener.onSingleTaskException(e);
                    }
        });
    }

    /**
     * True only when an expiry date exists and is not in the past; for example, a status with no
     * expiry date yields false.
     */
    public boolean isServersAvailable(){
        if (accountStatus != null) {
            return accountStatus.getExpiredDate() != null && !DateConverter.isPast(accountStatus.getExpiredDate());
        } else {
            return false;
        }
    }

    /**
     * A server in the "default" region is allowed either with an active subscription or when the
     * status enables the optimal server.
     */
    public boolean isOptimalServerAvailable() {
        return isServersAvailable() || (accountStatus != null && accountStatus.isUseOptimal());
    }

    public void setupProxyConnection(final Activity activity, final PBServer server){
        // Logs both servers before any checks, including when the request will be skipped.
        LogUtil.d(LOG_TAG, "setupProxyConnection currentServer = " + currentServer + " server = " + server);
        // A null server is ignored without showing any dialog.
        if (server == null) {
            return;
        }
        if (currentServer != null) {
            // Servers are compared by name only; if the current server is named "X" and the new
            // one is too, nothing happens even if region or description differ.
            if (currentServer.getName().equals(server.getName())) {
                return;
            }
        }
        LogUtil.d(LOG_TAG, "Trying to connect to server with region " + (TextUtils.isEmpty(server.getRegion()) ? "" : server.getRegion()));

        // The connecting dialog appears before authorization, so every later path must hide it, on
        // success or failure.
        ProgressDialogController.getInstance().showProgressDialog(activity.getString(R.string.S_CONNECTING_TO) + ": " + server.getName(), false);

        // When not authorized, a silent login runs first; activity must then be an
        // AbstractActivity, as it is cast for that call.
        if(!AuthManager.getInstance().isAuthorized()) {
            AsyncOperationListener<KSAccountUserInfo> listener= new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo result) {
                    requestProxyConnection(server, activity);
                }

                @Override
                public void onException(KSException exception) {
                    // A failed silent login ends the attempt with only the dialog hidden and a
                    // stack trace.
                    ProgressDialogController.getInstance().hideProgressDialog();
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                }
            };

            AuthManager.getInstance().silentAuth((AbstractActivity) activity, listener);

        } else {
            requestProxyConnection(server, activity);
        }
    }

    private void requestProxyConnection(final PBServer server, final Activity activity){
        // If the expiry date is already known, access is decided at once; if not, the status is
        // refreshed first and the same rule applied in the callback. The server's region must not
        // be null, since equals is called on it.
        if (accountStatus != null && accountStatus.getExpiredDate() != null) {
            // Example: region "default", expired subscription and the optimal flag set gives a
            // connection; any other region with the same status is refused.
            if ((server.getRegion().equals("default") && isOptimalServerAvailable())
                    || (!server.getRegion().equals("default") && isServersAvailable())) {
                setProxy(server, activity);
            } else {
                // A refused server ends with the dialog hidden and no message shown.
                ProgressDialogController.getInstance().hideProgressDialog();
            }
        } else {
            SingleAsyncOperationListener<Void> listener = new SingleAsyncOperationListener<Void>() {
                @Override
                public void onSingleTaskCompleted(Void x) {
                    if ((server.getRegion().equals("default") && isOptimalServerAvailable())
                            || (!server.getRegion().equals("default") && isServersAvailable())) {
                        setProxy(server, activity);
                    } else {
                        ProgressDialogController.getInstance().hideProgressDialog();
                    }
                }

                @Override
                public void onSingleTaskException(KSException exception) {
                    ProgressDialogController.getInstance().hideProgressDialog();
                }
            };
            refreshAccountStatus(listener);
        }
    }

    private void setProxy(final PBServer server, final Activity activity) {
        // The callback is installed before the tunnel is started below, so events from this start
        // reach these handlers.
        getConnectionManager().setConnectionCallback(new ConnectionCallback() {
            @Override
            public void onConfigureFailed(int errorCode) {
                LogUtil.e(LOG_TAG, "onConfigureFailed");
                ProgressDialogController.getInstance().hideProgressDialog();
                PrivateBrowserFragmentManager.getInstance().showSnackbar("Configuration error:" + errorCode);

                // After stopping the service, this handler's own onConnectionClosed is called to
                // reset the server config and views.
                stopService(activity);
                onConnectionClosed();
                currentServer = null;
            }

            @Override
            public void onConnected() {
                LogUtil.e(LOG_TAG, "onConnected");
                ProgressDialogController.getInstance().hideProgressDialog();

                final AbstractFragment currentFragment = PrivateBrowserFragmentManager.getInstance().getCurrentFragment();
                // When another screen is in front of the browser, one step back is taken.
                if (currentFragment != null && currentFragment.getClass() != BrowserFragment.class) {
                    PrivateBrowserFragmentManager.getInstance().goBack();
                }
                getServerConfigManager().setCurrentServer(server);
                // Saved so that restoreConnection can reconnect to this server later.
                ApplicationSettingsManager.getInstance().writeToCurrentUsersDB("LAST_SERVER", server.getName());
                AsyncViewUpdater.getInstance().updateServerViews(server);
                // Refreshes the account status now that traffic goes through the new server.
                refreshAccountStatus();
                // Set only after a successful connection, so a failed attempt does not block a
                // retry for the same name.
                currentServer = server;

                if (activity != null) {
                    RateUsManager.getInstance().scheduleNotifications();
                }
            }

            @Override
            public void onConnectionFailed(int errorCode) {
                LogUtil.e(LOG_TAG, "onConnectionFailed");
                ProgressDialogController.getInstance().hideProgressDialog();
                // The error code is shown in the snackbar text as is.
                PrivateBrowserFragmentManager.getInstance().showSnackbar("Connection error: " + errorCode);
                onConnectionClosed();
                // A connection failure removes the saved server so restoreConnection will not
                // retry it; a configure failure leaves it in place.
                ApplicationSettingsManager.getInstance().removeFromCurrentUsersDB("LAST_SERVER");
                currentServer = null;
            }

            @Override
            public void onConnectionClosed() {
                LogUtil.e(LOG_TAG, "onConnectionClosed");
                ProgressDialogController.getInstance().hideProgressDialog();
                getServerConfigManager().setCurrentServer(null);
                // Views are updated with whatever the manager returns after being set to null.
                AsyncViewUpdater.getInstance().updateServerViews(getServerConfigManager().getCurrentServer());
                currentServer = null;
            }
        });

        executorService.submit(() -> {
            // The tunnel service receives region, name, description and tunnel parameters for the
            // protocol the connection manager currently uses.
            Bundle bundle = new Bundle();

            bundle.putString(TunnelService.SERVER_REGION, server.getRegion());
            bundle.putString(TunnelService.SERVER_NAME, server.getName());
            bundle.putString(TunnelService.SERVER_DESC, server.getDescription());
            try {
                bundle.putSerializable(TunnelService.TUNNEL_PARAMS_NAME,
                        getServerConfigManager().getParamsByServer(server, getConnectionManager().getProtocol()));

                tunnelServiceWrapper.performStartAction(activity, bundle);

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while building parameters or starting the service is reported as
                // connection failure 500 through the callback installed above, which hides the
                // dialog and clears the current server.
                if (getConnectionManager().getConnectionCallback() != null) {
                    getConnectionManager().getConnectionCallback().onConnectionFailed(500);
                }
                ApplicationSettingsManager.getInstance().removeFromCurrentUsersDB("LAST_SERVER");
            }
        });
    }

    public PBServer getCurrentServer() {
        return currentServer;
    }

    public void getGeolocation() {
        // Asks the API for the caller's location and IP, stores both in the shared status and
        // notifies subscribers; errors are only printed.
        executorService.submit(() -> {
                KSRequest request = getRequestBuilder().buildAPIRequest("geolocateme");
                // Sent without a session, so the request does not depend on being logged in.
                request.setUseSession(false);
                KSResponse response = null;
                try {
                    response = getRequestTransport().sendRequest(request);
                    JSONObject jsonObject = new JSONObject(response.getResponseMessage());
                    JSONObject jsonAccount = jsonObject.getJSONObject("account");
                    KSLocationCoordinate2D currentLocatione = new KSLocationCoordinate2D(jsonAccount);
                    accountStatus.setRealLocation(currentLocatione);
                    // If the response lacks ip_address, null is stored, clearing any earlier IP.
                    String address = null;
                    if (jsonAccount.has("ip_address")) {
                        address = jsonAccount.getString("ip_address");
                    }
                    accountStatus.setRealIP(address);
                    notifyAccountStatusUpdated();
                } catch (KSException | JSONException e) {
                    e.printStackTrace();
                }
            });
    }

    public void getGeolocationDelayed() {
        // Same request as getGeolocation, submitted with a delay of 100 through submitWithDelay.
        executorService.submitWithDelay(() -> {
            KSRequest request = getRequestBuilder().buildAPIRequest("geolocateme");
            request.setUseSession(false);
            KSResponse response = null;
            try {
                response = getRequestTransport().sendRequest(request);
                JSONObject jsonObject = new JSONObject(response.getResponseMessage());
                JSONObject jsonAccount = jsonObject.getJSONObject("account");
                KSLocationCoordinate2D currentLocatione = new KSLocationCoordinate2D(jsonAccount);
                accountStatus.setRealLocation(currentLocatione);
                String address = null;
                if (jsonAccount.has("ip_address")) {
                    address = jsonAccount.getString("ip_address");
                }
                accountStatus.setRealIP(address);
                notifyAccountStatusUpdated();
            } catch (KSException | JSONException e) {
                e.printStackTrace();
            }
        }, 100L);
    }

    public void restoreConnection(final Activity activity){
        LogUtil.e(LOG_TAG, "restoreConnection");
        // The value "NO_VALUE" is treated as no saved server, in which case nothing is fetched.
        if (!ApplicationSettingsManager.getInstance().getFromCurrentUsersDB("LAST_SERVER").equals("NO_VALUE")) {
            AsyncOperationListener<List<PBServer>> listener = new AsyncOperationListener<List<PBServer>>() {
                @Override
                public void onCompleted(List<PBServer> result) {
                    // The full list is stored even if no server matches the saved name.
                    ServerConfigManager.setServerList(result);
                    for(PBServer server : result){
                        if (server.getName().equals(ApplicationSettingsManager.getInstance().getFromCurrentUsersDB("LAST_SERVER"))) {
                            // Only the first server whose name matches is used, and no connection
                            // is started if the activity is finishing.
                            if (!activity.isFinishing()) {
                                KSAsyncFacade.getInstance().setupProxyConnection(activity, server);
                            }
                            break;
                        }
                    }
                }

                // A failed fetch is ignored, so no reconnection is attempted.
                @Override
                public void onException(KSException exception) {
                }
            };
            getServersList(listener);
        }
    }

    public void closeConnection() {
        // Server IP and VPN location are cleared and subscribers told before the tunnel is
        // stopped; currentServer is not changed here.
        accountStatus.setServerIP(null);
        accountStatus.setVpnServerLocation(null);
        notifyAccountStatusUpdated();
        if (tunnelServiceWrapper != null) {
            tunnelServiceWrapper.performStopAction();
        }
        ServerConfigManager.clearServerList();
    }

    private void stopService(final Activity activity) {
        // Clears only the server IP and sends no subscriber notification.
        accountStatus.setServerIP(null);

        if (tunnelServiceWrapper != null) {
            tunnelServiceWrapper.stopService(activity);
        }
    }

    /**
     * Reloads quick pages, bookmarks, history and session for the user now signed in.
     */
    final void initUserData(){
        QuickPagesManager.getInstance().init();
        BookmarksManager.getInstance().init();
        HistoryManager.getInstance().init();
        SessionManager.getInstance().init();
    }

    public void getBanner(AsyncOperationListener<SalesBanner> listener){
        // The network check runs on the caller's thread; when offline, the dialog is hidden, a
        // snackbar shown and the listener gets an error with code -1 without any request being
        // sent.
        if(!NetworkChangeReceiver.isNetworkAvailable()) {
            ProgressDialogController.getInstance().hideProgressDialog();
            try {
                PrivateBrowserFragmentManager.getInstance().showSnackbar(PrivateBrowserApplication.getInstance().getString(R.string.S_NO_INTERNET_CONNECTION));
            } catch (NullPointerException ex){
                ex.printStackTrace();
            }
            if (listener != null) {
                listener.onException(new KSException(new KSDefaultResponse(-1)));
            }
        } else {
            executorService.submit(() -> {
                KSRequest request = getRequestTransport().getRequestBuilder().buildDordeZoAPIRequest("getbanner");
                // The request uses a session only when the user is logged in and authorized.
                request.setUseSession(AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized());
                try {
                    KSResponse response = getRequestTransport().sendRequest(request);
                    // An empty body is reported as an error carrying the response code instead of
                    // being parsed.
                    if (TextUtils.isEmpty(response.getResponseMessage())) {
                        if (listener != null) {
                            listener.onException(new KSException(new KSDefaultResponse(response.getResponseCode(), "SalesBanner is empty")));
                        }
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response.getResponseMessage());

                    if (listener != null) {
                        // A missing id becomes -1 and a missing link becomes null.
                        listener.onCompleted(new SalesBanner(jsonObject.has("id") ? jsonObject.getInt("id") : -1,
                                jsonObject.has("link") ? jsonObject.getString("link") : null));
                    }
                } catch (KSException e) {
                    e.printStackTrace();

                    if (listener != null) {
                        listener.onException(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (listener != null) {
                        // Parse errors are wrapped in a KSException with code 0, so the listener
                        // only ever receives KSException.
                        listener.onException(new KSException(new KSDefaultResponse(e, 0)));
                    }
                }
            });
        }
    }

    /**
     * Reports a banner view by its id; success produces no callback, so the listener hears only
     * failures. banner must not be null.
     */
    public void viewBanner(SalesBanner banner, AsyncOperationListener<SalesBanner> listener){
        executorService.submit(() -> {
            KSRequest request = getRequestTransport().getRequestBuilder().buildDordeZoAPIRequest("viewbanner");
            request.setUseSession(AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized());
            request.putParameterObject("id", Integer.toString(banner.getId()));
            try {
                getRequestTransport().sendRequest(request);

            } catch (KSException e) {
                e.printStackTrace();

                if (listener != null) {
                    listener.onException(e);
                }
            }
        });
    }

    /**
     * Reports a banner click the same way as viewBanner, using the clickbanner request.
     */
    public void clickBanner(SalesBanner banner, AsyncOperationListener<SalesBanner> listener){
        executorService.submit(() -> {
            KSRequest request = getRequestTransport().getRequestBuilder().buildDordeZoAPIRequest("clickbanner");
            request.setUseSession(AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized());
            request.putParameterObject("id", Integer.toString(banner.getId()));
            try {
                getRequestTransport().sendRequest(request);

            } catch (KSException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onException(e);
                }
            }
        });
    }
}
