/*
 * Keeps the app's sign-in state: the auth type and OAuth params in preferences, the encrypted
 * login credentials, and the in-memory user info and authorized flag. A setup method stores a type
 * (and, for password sign-in, the credentials). login() then reads that type and sends the work to
 * password sign-in on the shared executor or to social sign-in on a new thread. Both paths set
 * userInfo and authorized before reporting through an AsyncOperationListener, so those results
 * arrive on the worker thread. logout() clears authorized first and closes the connection. It
 * signs out on the server only when the user was authorized, and wipes the stored type, OAuth
 * params and DB hash. init() must run before credentials are read or saved, because it sets the
 * context they use.
 */
package com.dordezo.privatebrowser.app.managers;

import android.content.Context;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.StructureConverter;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.security.encryption.CryptoManager;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationCollector;
import com.dordezo.privatebrowser.app.social.AuthCredentials;
import com.dordezo.privatebrowser.app.social.FacebookAuthDelegate;
import com.dordezo.privatebrowser.app.social.GooglePlusAuthDelegate;
import com.dordezo.privatebrowser.app.social.google.SocialAuthDelegate;
import com.dordezo.privatebrowser.app.util.RateUsNotifyJob;
import com.dordezo.privatebrowser.app.util.SalesBannerManager;
import com.dordezo.privatebrowser.model.SalesBanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; userInfo, authorized and authorizing are written from worker threads and
 * read by callers on other threads.
 */
public class AuthManager {

    /** Constants **/
    private static final String LOG_TAG = AuthManager.class.getSimpleName();
    /**
     * Key of the JSON preference holding OAuth parameters, read by getOAuthParams and removed by
     * clearAuthInfo.
     */
    public static final String OAUTHCREDENTIALS = "oauth_credentials";
    /**
     * Preference key whose stored AuthType name is the only thing isLoggedIn tests.
     */
    private static final String AUTH_TYPE_PREF = "AUTH_TYPE_PREF";

    /** Static fields **/
    private static AuthManager mInstance;

    /** Member fields **/
    private Context context;
    /**
     * Cached pool that creates threads on demand and reuses idle ones. It runs recoverPassword,
     * registerDordeZo, loginDordeZo and both logout tasks; social login uses its own Thread
     * instead.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Null until a sign-in or registration succeeds; init() and logout() reset it, and
     * isAuthorized needs it non-null.
     */
    private KSAccountUserInfo userInfo;
    /**
     * Set true only after the server accepts a login or registration; logout() clears it before
     * anything else.
     */
    private boolean authorized = false;
    /**
     * Response code wrapped in a KSDefaultResponse when the social delegate yields no response at
     * all.
     */
    public static final int SOCIAL_AUTH_FAIL = 22222;
    /**
     * Set true when login() dispatches. Failure clears it in every case; success clears it only
     * inside the non-null listener branch.
     */
    public boolean authorizing;

    /**
     * Saved by its constant name and read back with valueOf, so renaming a constant makes a
     * previously saved value throw IllegalArgumentException in getAuthType.
     */
    public enum AuthType {
        DordeZo,
        Facebook,
        GooglePlus
    }

    /**
     * Private so the only instance comes from getInstance.
     */
    private AuthManager() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance; init() is not
     * called here and must be called separately.
     */
    public static synchronized AuthManager getInstance() {
        if (mInstance == null) {
            mInstance = new AuthManager();
        }
        return mInstance;
    }

    /**
     * Init method
     */
    public void init() {
        // The application context outlives any activity, so the singleton can keep it for the
        // CryptoManager calls.
        context = PrivateBrowserApplication.getInstance().getApplicationContext();
        userInfo = null;
    }

    /**
     * Only stores the type and encrypted credentials; no network call happens until login() reads
     * them back.
     */
    public void setupDordeZoAuth(String login, String password) {
        AuthCredentials authCredentials = new AuthCredentials(login, password);
        saveAuthType(AuthType.DordeZo);
        saveAuthCredentials(authCredentials);
    }

    /**
     * Does nothing when already authorized, so the listener is then never called; otherwise it
     * forwards null in place of the user info or exception.
     */
    public void silentAuth(final AbstractActivity activity, final AsyncOperationListener<KSAccountUserInfo> listener) {
        if (!getInstance().isAuthorized()) {
            KSAsyncFacade.getInstance().authorize(activity, new AsyncOperationListener<KSAccountUserInfo>() {
                @Override
                public void onCompleted(KSAccountUserInfo userAccountInfo) {
                    if (listener != null) {
                        listener.onCompleted(null);
                    }
                }

                @Override
                public void onException(KSException e) {
                    if (listener != null) {
                        listener.onException(null);
                    }
                }
            });
        }
    }

    /**
     * Social setups store only the type; the delegate supplies the credentials at login time.
     */
    public void setupFacebookAuth() {
        saveAuthType(AuthType.Facebook);
    }

    public void setupGooglePlusAuth() {
        saveAuthType(AuthType.GooglePlus);
    }

    /**
     * Method for user login
     */
    public void login(AbstractActivity activity, final AsyncOperationListener<KSAccountUserInfo> loaderListener) {
        // Same as the full overload with receiveMarketing set to false.
        login(activity, false, loaderListener);
    }

    /**
     * Method for user login with marketing preference
     */
    public void login(final AbstractActivity activity, boolean receiveMarketing, final AsyncOperationListener<KSAccountUserInfo> loaderListener) {
        LogUtil.v(LOG_TAG, "login");

        // With no stored type, for example right after logout, this fails at once on the caller's
        // thread with the localized 3001 exception and leaves authorizing unchanged.
        if (!isLoggedIn()) {
            LogUtil.v(LOG_TAG, "User not logged in!");
            if (loaderListener != null) {
                loaderListener.onException(KSAsyncFacade.getInstance().getRequestTransport().getLocalizedException(3001));
            }
            return;
        }

        authorizing = true;
        AsyncOperationListener<KSAccountUserInfo> authListener = new AsyncOperationListener<KSAccountUserInfo>() {
            @Override
            public void onCompleted(KSAccountUserInfo userAccountInfo) {
                LogUtil.e(LOG_TAG, "login onCompleted " + userAccountInfo);
                if (loaderListener != null) {
                    loaderListener.onCompleted(userAccountInfo);
                    authorizing = false;
                    KSAsyncFacade.getInstance().refreshAccountStatus();
                }

                // The banner check runs whether or not a listener was given. With link "a" and
                // last viewed URL "a" the flag becomes false; an empty link leaves it as it was.
                KSAsyncFacade.getInstance().getBanner(new AsyncOperationListener<SalesBanner>() {
                    @Override
                    public void onCompleted(SalesBanner salesBanner) {
                        if (!TextUtils.isEmpty(salesBanner.getLink())) {
                            SalesBannerManager.setNewBannerExist(!salesBanner.getLink().equals(SalesBannerManager.getLastViewedBannerUrl()));
                        }
                    }

                    @Override
                    public void onException(KSException ksException) {}
                });
            }

            @Override
            public void onException(KSException exception) {
                authorizing = false;
                LogUtil.e(LOG_TAG, "login onException  code: " + exception.getResponse().getResponseCode() + " " + exception.getResponse().getResponseMessage());
                // Any code but 500 ends the session. logout runs while the type is still stored,
                // so it still dispatches on that type, and it passes a null listener so nothing is
                // reported twice.
                if (exception.getResponse().getResponseCode() != 500) {
                    logout(activity, null);
                    clearAuthInfo();
                }
                if (loaderListener != null) {
                    loaderListener.onException(exception);
                }
            }
        };
        // Non-null here because isLoggedIn passed above; a null would make the switch throw
        // NullPointerException.
        AuthType authType = getAuthType();
        LogUtil.v(LOG_TAG, "Auth type " + authType);
        switch (authType) {
            case DordeZo:
                // getAuthCredentials may return null when the stored JSON cannot be parsed;
                // loginDordeZo turns that into a 302 failure.
                loginDordeZo(getAuthCredentials(), authListener);
                break;
            case Facebook:
                // A new delegate bound to the given activity is made for each call.
                loginDordeZoSocial(new FacebookAuthDelegate(activity),receiveMarketing, authListener);
                break;
            case GooglePlus:
                loginDordeZoSocial(new GooglePlusAuthDelegate(activity), receiveMarketing, authListener);
                break;
            default:
                break;
        }
    }

    /**
     * Logout method
     */
    public void logout(final AbstractActivity activity, final AsyncOperationListener<Boolean> loaderListener) {
        LogUtil.v(LOG_TAG, "logout");
        // This is cleared first, so isAuthorized() reports false from here on, even while a server
        // sign-out is still queued. Whether to sign out on the server follows the state before.
        final boolean wasAuthorized = authorized;
        authorized = false;

        // Runs after authorized is cleared, so even this early failure leaves the user
        // unauthorized.
        if (!isLoggedIn()) {
            LogUtil.v(LOG_TAG, "Don't logged in!");
            if (loaderListener != null) {
                loaderListener.onException(KSAsyncFacade.getInstance().getRequestTransport().getLocalizedException(3001));
            }
            return;
        }

        // Only logs and forwards to the caller's listener, which may be null.
        AsyncOperationListener<Boolean> logoutListener = new AsyncOperationListener<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                LogUtil.e(LOG_TAG, "logout onCompleted " + aBoolean);
                if (loaderListener != null) {
                    loaderListener.onCompleted(aBoolean);
                }
            }

            @Override
            public void onException(KSException exception) {
                LogUtil.e(LOG_TAG, "logout onException " + exception.getResponse().getResponseMessage());
                if (loaderListener != null) loaderListener.onException(exception);
            }
        };
        // The connection is closed before any server sign-out is queued.
        KSAsyncFacade.getInstance().closeConnection();

        AuthType authType = getAuthType();
        if (authType != null) {
            switch (authType) {
                case DordeZo:
                    // The encrypted credentials are cleared on the caller's thread, before the
                    // queued sign-out runs.
                    clearAuthCredentials();
                    if (wasAuthorized) {
                        logoutDordeZo(logoutListener);
                    }
                    else {
                        // A user who was never authorized gets an immediate, synchronous success
                        // with no server call.
                        logoutListener.onCompleted(true);
                    }
                    break;
                case Facebook:
                    // The delegate's logout always runs; wasAuthorized only decides whether the
                    // server sign-out follows.
                    logoutDordeZoSocial(new FacebookAuthDelegate(activity), wasAuthorized, logoutListener);
                    break;
                case GooglePlus:
                    logoutDordeZoSocial(new GooglePlusAuthDelegate(activity), wasAuthorized, logoutListener);
                    break;
                default:
                    break;
            }
        }
        // These steps run on the caller's thread right away, usually before the queued sign-out
        // finishes; that task's init() nulls userInfo again.
        userInfo = null;
        // Pairs with setDBHash(userName) in the login paths; the empty string marks that no user's
        // store is selected.
        ApplicationSettingsManager.getInstance().setDBHash("");
        clearAuthInfo();
        // Removes the pending notification whose id is RateUsNotifyJob.PUSH_ID, passed as a
        // one-element list of strings.
        NotificationCollector.getInstance().clearNotifications(new ArrayList<>(Arrays.asList(String.valueOf(RateUsNotifyJob.PUSH_ID))));
    }

    /**
     * Method for recover dordeZo password
     */
    public void recoverPassword(final String login, final AsyncOperationListener<Boolean> listener) {
        // The authorizer's boolean is forwarded as is. Only KSException is caught, and the
        // listener is called on the pool thread.
        executorService.submit(() -> {
            try {
                KSAuthorizer authorizer = KSAsyncFacade.getInstance().getAuthorizer();
                boolean result = authorizer.recoverPassword(login);

                if (listener != null) {
                    listener.onCompleted(result);
                }
            } catch (KSException ex) {
                LogUtil.v(LOG_TAG, "Change pass failed with error code: " + ex.getResponse().getResponseCode() + ", and error msg " + ex.getResponse().getResponseMessage());
                ex.printStackTrace();
                if (listener != null) {
                    listener.onException(ex);
                }
            }
        });
    }

    /**
     * True whenever any type is stored, even without a live server session; use isAuthorized for
     * that.
     */
    public boolean isLoggedIn() {
        return getAuthType() != null;
    }

    public boolean isLoggedSocial() {
        // For example, Facebook gives true, DordeZo gives false, and no stored type gives false.
        return (getAuthType() != null) && (getAuthType() != AuthType.DordeZo);
    }

    public boolean isAuthorized() {
        // Needs both the flag and user info. Because logout() clears the flag first, this turns
        // false before userInfo is nulled.
        return authorized && getInstance().getUserInfo() != null;
    }

    public KSAccountUserInfo getUserInfo() {
        return userInfo;
    }

    public AuthCredentials getAuthCredentials() {
        JSONObject credential = null;
        try {
            // Decrypts with the current local security hash. If the text is not valid JSON, the
            // method logs it and returns null instead of throwing.
            credential = new JSONObject(CryptoManager.getCredentials(ApplicationSettingsManager.getInstance().getLocalSecurityHash(), context));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.v(LOG_TAG, "getAuthCredentials");
        // Parses the same JSON shape that saveAuthCredentials writes through toJSON.
        AuthCredentials ac = new AuthCredentials(credential);
        LogUtil.v(LOG_TAG, "getAuthCredentials");
        return ac;
    }

    private void saveAuthType(final AuthType authType) {
        // Stores the constant's name, which getAuthType turns back with valueOf.
        KSPreferencesManager.getInstance().savePreference(AUTH_TYPE_PREF, authType.toString());
    }

    public AuthType getAuthType() {
        // A missing or empty value returns null, which callers read as logged out.
        String authType = KSPreferencesManager.getInstance().getPreference(AUTH_TYPE_PREF);
        if (!TextUtils.isEmpty(authType)) {
            return AuthType.valueOf(authType);
        }
        return null;
    }

    public HashMap<String, String> getOAuthParams() {
        // The converted map is cast unchecked to HashMap<String, String>.
        return (HashMap) StructureConverter.convertJSONToMap(KSPreferencesManager.getInstance().getJSONPreference(OAUTHCREDENTIALS));
    }

    public void clearAuthInfo() {
        // Removes only the type and OAuth params; the encrypted credentials, userInfo and
        // authorized are left as they are.
        KSPreferencesManager.getInstance().clearPreference(AUTH_TYPE_PREF);
        KSPreferencesManager.getInstance().clearPreference(OAUTHCREDENTIALS);
    }

    /**
     * Encrypts the JSON form of the credentials under the local security hash current at call
     * time, so reads must see the same hash.
     */
    private void saveAuthCredentials(final AuthCredentials authData) {
        LogUtil.v(LOG_TAG, "saveAuthCredentials");

        // Encrypted
        CryptoManager.saveCredentials(ApplicationSettingsManager
                        .getInstance()
                        .getLocalSecurityHash(),
                authData.toJSON().toString(),
                context);
    }

    private void clearAuthCredentials() {
        // Takes no key; the credential store is cleared whatever hash it was encrypted with.
        CryptoManager.clearCredentials();
    }

    /**
     * On success this stores the DordeZo type and credentials, so a later login() can reuse them;
     * on failure it clears the stored type and OAuth params.
     */
    public void registerDordeZo(final AuthCredentials authCredentials, boolean receiveMarketing, final AsyncOperationListener<KSAccountUserInfo> listener) {
        executorService.submit(() -> {
            KSAuthorizer authorizer = KSAsyncFacade.getInstance().getAuthorizer();
            try {
                // The marketing choice is passed straight to the authorizer.
                userInfo = authorizer.registerWithLogin(authCredentials.getLogin(), authCredentials.getPassword(), receiveMarketing);

                authorized = true;
                saveAuthType(AuthType.DordeZo);
                saveAuthCredentials(authCredentials);

                if (listener != null) {
                    listener.onCompleted(userInfo);
                }
            } catch (KSException ex) {
                LogUtil.v(LOG_TAG, "Registration failed with error code: " + ex.getResponse().getResponseCode() + ", and error msg " + ex.getResponse().getResponseMessage());
                ex.printStackTrace();
                clearAuthInfo();

                if (listener != null) {
                    listener.onException(ex);
                }
            }
        });
    }

    /**
     * Method to authorize with DordeZo server
     **/
    public void loginDordeZo(final AuthCredentials authCredentials, final AsyncOperationListener<KSAccountUserInfo> listener) {
        LogUtil.v(LOG_TAG, "loginDordeZo");
        // Runs on the shared pool, so the caller returns before the server answers.
        executorService.submit(() -> {
            KSAuthorizer authorizer = KSAsyncFacade.getInstance().getAuthorizer();
            try {
                // Credentials that could not be read back fail as empty ones (302).
                if (authCredentials == null) {
                    throw KSAsyncFacade.getInstance().getRequestTransport().getLocalizedException(302);
                }
                // Throws KSException on rejection, so authorized is set only after the server
                // accepts.
                userInfo = authorizer.authorizeWithLogin(authCredentials.getLogin(), authCredentials.getPassword());
                authorized = true;
                // Selects the local store keyed by the returned user name.
                ApplicationSettingsManager.getInstance().setDBHash(userInfo.getUserName());
                // Encrypted again under the local lock of this user's store, which later reads use.
                saveAuthCredentials(authCredentials);
                LogUtil.v(LOG_TAG, "loginDordeZo success!");

                if (listener != null) {
                    listener.onCompleted(userInfo);
                }
            } catch (KSException ex) {
                LogUtil.v(LOG_TAG, "Authorization failed with error code: " + ex.getResponse().getResponseCode() + ", and error msg " + ex.getResponse().getResponseMessage());
                ex.printStackTrace();
                // Except for a 500, which login() keeps for a retry, this clears the type and
                // OAuth params, so isLoggedIn() becomes false. The encrypted credentials themselves
                // are left in place.
                if (ex.getResponse().getResponseCode() != 500) {
                    clearAuthInfo();
                }

                if (listener != null) {
                    listener.onException(ex);
                }
            }
        });
    }

    /**
     * Private method to authorize with social profile.
     * Method does same as loginDordeZo, but authorizes
     * through the social delegate.
     **/
    private void loginDordeZoSocial(final SocialAuthDelegate delegate, boolean receiveMarketing, final AsyncOperationListener<KSAccountUserInfo> listener) {

        LogUtil.v(LOG_TAG, "loginDordeZoSocial");
        // A new thread per call rather than the shared pool; the delegate's resolve call runs on
        // it.
        Thread loginThread = new Thread(() -> {
            KSAuthDelegate.Response authDelegateResponse = null;

            KSTransport transport = KSAsyncFacade.getInstance().getRequestTransport();
            authDelegateResponse = delegate.resolveCustomAuthorizationWithHandler();

            // A null response fails with SOCIAL_AUTH_FAIL but keeps the stored type, unlike the
            // failures caught below.
            if (authDelegateResponse == null) {
                if (listener != null) {
                    listener.onException(new KSException(new KSDefaultResponse(SOCIAL_AUTH_FAIL)));
                }
                return;
            }

            KSRequest request = KSAsyncFacade.getInstance().getRequestBuilder().
                    buildAuthRequest(authDelegateResponse.getAction(), authDelegateResponse.getAuthParams());
            // The flag is inverted: receiveMarketing true sends "0", false sends "1".
            request.putParameterObject("do_not_receive_marketing_emails", (!(receiveMarketing)) ? "1" : "0");

            // Sent without a session.
            request.setUseSession(false);

            KSResponse response = null;
            try {
                response = transport.sendRequest(request);
                try {
                    // The body must hold a "userinfo" object. Otherwise code 1000 is thrown into
                    // the outer catch, and since 1000 is not 500 the auth info and delegate data
                    // are cleared.
                    JSONObject jsonObject = new JSONObject(response.getResponseMessage()).getJSONObject("userinfo");
                    userInfo = new KSAccountUserInfo(jsonObject);
                    ApplicationSettingsManager.getInstance().setDBHash(userInfo.getUserName());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    throw transport.getLocalizedException(1000);
                }

                authorized = true;
                // Installed on the transport only after success; both logout methods reset it to
                // null.
                transport.setAuthDelegate(delegate);
                LogUtil.v(LOG_TAG, "loginDordeZoSocial success!");
                if (listener != null) {
                    listener.onCompleted(userInfo);
                }
            } catch (KSException ex) {
                LogUtil.v(LOG_TAG, "Authorization failed with error code: " + ex.getResponse().getResponseCode() + ", and error msg " + ex.getResponse().getResponseMessage());
                ex.printStackTrace();
                // On failure other than a 500 (kept for a retry, as in login()), the delegate's own
                // data is cleared together with the stored auth info.
                if (ex.getResponse().getResponseCode() != 500) {
                    clearAuthInfo();
                    delegate.clearData();
                }

                if (listener != null) {
                    listener.onException(ex);
                }
            }
        });
        loginThread.start();
    }

    /**
     * Method to logout from authorization server
     **/
    public void logoutDordeZo(final AsyncOperationListener<Boolean> listener) {
        // The delegate is removed on the caller's thread, before the sign-out task is queued.
        KSAsyncFacade.getInstance().getRequestTransport().setAuthDelegate(null);
        LogUtil.v(LOG_TAG, "logoutDordeZo");
        executorService.submit(() -> {
            KSAuthorizer authorizer = KSAsyncFacade.getInstance().getAuthorizer();
            boolean result = false;
            try {
                // Stays false if signOut throws.
                result = authorizer.signOut();
            } catch (KSException ex) {
                String errorMsg = "Log out failed with error code: " + ex.getResponse().getResponseCode() + ", and error msg " + ex.getResponse().getResponseMessage();
                LogUtil.v(LOG_TAG, errorMsg);
                ex.printStackTrace();
                if (listener != null) {
                    listener.onException(ex);
                }
            } finally {
                // Resets the context and nulls userInfo whatever the outcome.
                init();
                if (listener != null) {
                    listener.onCompleted(result);
                }
            }
        });
    }

    /**
     * Private method to logout from authorization server
     **/
    private void logoutDordeZoSocial(final SocialAuthDelegate delegate, final boolean wasAuthorized, final AsyncOperationListener<Boolean> listener) {
        // Removed synchronously, as in logoutDordeZo.
        KSAsyncFacade.getInstance().getRequestTransport().setAuthDelegate(null);

        LogUtil.v(LOG_TAG, "logoutDordeZoSocial");
        executorService.submit(() -> {
            KSAuthorizer authorizer = KSAsyncFacade.getInstance().getAuthorizer();
            boolean result = false;
            try {
                // The delegate logs out before any server call.
                delegate.logout();
                // Short-circuits: if the user was not authorized the result is true without
                // calling signOut; otherwise it is signOut's answer.
                if (!wasAuthorized || authorizer.signOut()) {
                    result = true;
                }
            } catch (KSException ex) {
                String errorMsg = "Log out failed with error code: " + ex.getResponse().getResponseCode() + ", and error msg " + ex.getResponse().getResponseMessage();
                LogUtil.v(LOG_TAG, errorMsg);
                ex.printStackTrace();
                if (listener != null) {
                    listener.onException(ex);
                }
            } finally {
                // As in logoutDordeZo, a failure delivers onException followed by
                // onCompleted(false).
                init();
                if (listener != null) {
                    listener.onCompleted(result);
                }
            }
        });
    }
}
