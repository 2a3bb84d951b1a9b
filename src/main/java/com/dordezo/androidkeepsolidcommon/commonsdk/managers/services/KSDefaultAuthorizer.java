package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogUtils;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SXDevAppInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the account calls (login, temporary device login, registration, migration, sign-out,
 * confirmation and recovery mail, team list) over one KSTransport. Each blocking method has an
 * Async twin that runs it on the shared client.
 */
public class KSDefaultAuthorizer implements KSAuthorizer {

    private static final String LOG_TAG = KSDefaultAuthorizer.class.getSimpleName();

    private KSTransport transport;

    private final KSRequestBuilder requestBuilder;

    private VPNUAsyncClient client;

    /**
     * Initializes a newly created KSDefaultAuthorizer with KSTransport passed as param.
     * @param transport
     */
    public KSDefaultAuthorizer(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();
        // Tasks handed to a single-thread executor run one at a time in submission order, so async
        // account calls from this class never overlap each other.
        ExecutorService service  = Executors.newSingleThreadExecutor();
        this.client = new VPNUAsyncClient(service);
    }

    /**
     * Getting general information about the user with specified login and password.
     * @param login
     * @param password
     * @return Object of KSAccountUserInfo
     * @throws KSException
     */
    @Override
    public KSAccountUserInfo authorizeWithLogin(final String login, final String password) throws KSException {
        Log.v(LOG_TAG, "authorizeWithLogin " + login);

        // Null or empty credentials fail with code 302 before any request is built or sent.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            throw transport.getLocalizedException(302);
        }

        KSRequest request = requestBuilder.buildAuthRequest("login");

        request.putParameterObject("login", login);
        request.putParameterObject("password", password);

        // Login is sent without a session. Every call in this class sets the same flag except
        // logout, which leaves it as built, and the team list, which needs the session.
        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        try {
            // The body must hold a "userinfo" object. If it is missing or the body is not JSON,
            // the JSONException is wrapped in a KSException with code 1000.
            JSONObject jsonObject = new JSONObject(response.getResponseMessage()).getJSONObject("userinfo");

            return  new KSAccountUserInfo(jsonObject);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();

            throw new KSException(new KSDefaultResponse(e, 1000));
        }
    }

    /**
     * Getting general information about the user with specified login and password.
     * @param login
     * @param password
     * @param callback
     * @return Future<Object of KSAccountUserInfo>
     */

    @Override
    public Future<KSAccountUserInfo> authorizeAsync(final String login, final String password, VPNUCallback<KSAccountUserInfo> callback) {
        // The Callable only delegates, so whatever the blocking method throws is raised inside the
        // task. The client decides how that reaches the callback and the Future.
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return authorizeWithLogin(login, password);
            }
        }, callback);
    }

    /**
     * Temporary sign in with auto OS login and OS id as password.
     * The same result as sign in with new api calls newapple and login.
     *
     * @param domain
     * @return Object of KSAccountUserInfo
     * @throws KSException
     */
    @Override
    public KSAccountUserInfo authorizeWithTemporaryLogin(String domain) throws KSException {
        // The domain must split into at least two parts on dots: "example.com" gives 2 and passes,
        // "localhost" gives 1 and fails. split drops trailing empty parts, so "example." also
        // fails. A null domain throws NullPointerException here.
        if (domain.split("\\.").length <= 1) {
            throw new KSException(new KSDefaultResponse(-999, "Wrong domain for temporary login!"));
        }

        String deviceID = SXDevAppInfoManager.deviceID();
        String login = "newapple" + deviceID + "@" + domain;

        return authorizeWithLogin(login, deviceID);
    }

    /**
     * Temporary sign in with auto OS login and OS id as password.
     * The same result as sign in with new api calls newapple and login.
     *
     * @param domain
     * @param callback
     * @return Future<Object of KSAccountUserInfo>
     */
    @Override
    public Future<KSAccountUserInfo> authorizeWithTemporaryLoginAsync(final String domain, VPNUCallback<KSAccountUserInfo> callback) {
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return authorizeWithTemporaryLogin(domain);
            }
        }, callback);
    }

    /**
     * Temporary sign in with auto OS login and OS id as password.
     * The same result as sign in with new api calls newapple and login.
     *
     * @param domain
     * @return Object of KSAccountUserInfo
     * @throws KSException
     */
    @Override
    public KSAccountUserInfo registerWithTemporaryLogin(String domain) throws KSException {
        if (domain.split("\\.").length <= 1) {
            throw new KSException(new KSDefaultResponse(-999, "Wrong domain for temporary login!"));
        }
        KSRequest request = requestBuilder.buildAuthRequest("newapple");

        String deviceID = SXDevAppInfoManager.deviceID();
        String login = "newapple" + deviceID + "@" + domain;

        Log.v(LOG_TAG, "registerWithTemporaryLogin " + login);

        request.putParameterObject("login", login);
        request.putParameterObject("password", deviceID);

        request.setUseSession(false);

        // The registration response is only logged. The returned account info comes from the login
        // that follows.
        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        return authorizeWithLogin(login, deviceID);
    }

    /**
     * Temporary sign in with auto OS login and OS id as password.
     * The same result as sign in with new api calls newapple and login.
     *
     * @param domain
     * @param callback
     * @return Future<Object of KSAccountUserInfo>
     */
    @Override
    public Future<KSAccountUserInfo> registerWithTemporaryLoginAsync(final String domain, VPNUCallback<KSAccountUserInfo> callback) {
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return registerWithTemporaryLogin(domain);
            }
        }, callback);
    }

    /**
     * Migrate temporary login to new login and password
     *
     * @param domain email domain
     * @param newLogin new login
     * @param newPassword new password
     * @param marketingMailAccepted true if user receives marketing emails, false otherwise
     * @return Object of KSAccountUserInfo
     * @throws KSException
     */
    @Override
    public KSAccountUserInfo migrateFromTemporaryLogin(String domain, String newLogin, String newPassword, boolean marketingMailAccepted) throws KSException {
        // The old login and password are rebuilt from the device ID exactly as in
        // registerWithTemporaryLogin, so the domain must be the one used there. No dot check is
        // made on it here.
        String deviceID = SXDevAppInfoManager.deviceID();
        String oldLogin = "newapple" + deviceID + "@" + domain;

        Log.v(LOG_TAG, "migrateFromTemporaryLogin FROM:" + oldLogin);
        Log.v(LOG_TAG, "migrateFromTemporaryLogin TO:" + newLogin);

        // An empty or null new login or password fails with code 302, and nothing is sent.
        if (TextUtils.isEmpty(newLogin) || TextUtils.isEmpty(newPassword)) {
            throw transport.getLocalizedException(302);
        }

        KSRequest request = requestBuilder.buildAuthRequest("existapple");

        request.putParameterObject("login", newLogin);
        request.putParameterObject("password", newPassword);
        request.putParameterObject("loginold", oldLogin);
        request.putParameterObject("passwordold", deviceID);
        // The server field is negative, so accepting marketing mail sends "0" and declining sends
        // "1". Terms acceptance is always sent as "1".
        request.putParameterObject("do_not_receive_marketing_emails", marketingMailAccepted ? "0" : "1");
        request.putParameterObject("i_agree_terms_and_conditions", "1");

        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        try {
            JSONObject jsonObject = new JSONObject(response.getResponseMessage()).getJSONObject("userinfo");

            return  new KSAccountUserInfo(jsonObject);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();

            throw new KSException(new KSDefaultResponse(e, 1000));
        }
    }

    /**
     * Migrate temporary login to new login and password
     *
     * @param domain email domain
     * @param newLogin new login
     * @param newPassword new password
     * @param marketingMailAccepted true if user receives marketing emails, false otherwise
     * @param callback
     * @return Future<Object of KSAccountUserInfo>
     */
    @Override
    public Future<KSAccountUserInfo> migrateFromTemporaryLoginAsync(final String domain, final String newLogin,
                                                                    final String newPassword, final boolean marketingMailAccepted,
                                                                    VPNUCallback<KSAccountUserInfo> callback) {
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return migrateFromTemporaryLogin(domain,
                        newLogin,
                        newPassword,
                        marketingMailAccepted);
            }
        }, callback);
    }

    /**
     * Register user with login and password specified as params
     * @param login
     * @param password
     * @param marketingMailAccepted
     * @return Object of KSAccountUserInfo
     * @throws KSException
     */
    @Override
    public KSAccountUserInfo registerWithLogin(String login, String password, boolean marketingMailAccepted) throws KSException {
        // Delegates with a null click ID, which leaves "affiliate_click" out of the request.
        return registerWithLogin(login, password, marketingMailAccepted, null);
    }

    /**
     * Register user with login and password specified as params
     * @param login
     * @param password
     * @param marketingMailAccepted
     * @param afClickId
     * @return Object of KSAccountUserInfo
     * @throws KSException
     */
    @Override
    public KSAccountUserInfo registerWithLogin(String login, String password, boolean marketingMailAccepted, String afClickId) throws KSException {
        Log.v(LOG_TAG, "registerWithLogin " + login);

        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            throw transport.getLocalizedException(302);
        }

        KSRequest request = requestBuilder.buildAuthRequest("register");

        request.putParameterObject("login", login);
        request.putParameterObject("password", password);
        request.putParameterObject("do_not_receive_marketing_emails", marketingMailAccepted ? "0" : "1");
        request.putParameterObject("i_agree_terms_and_conditions", "1");

        // A null or empty click ID omits the parameter rather than sending an empty value.
        if (afClickId != null && !afClickId.equals("")) {
            request.putParameterObject("affiliate_click", afClickId);
        }

        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        // Logs in with the same credentials so the caller gets account info. The "register"
        // response itself is only logged.
        return authorizeWithLogin(login, password);
    }

    /**
     * Register user with login and password specified as params
     * @param login
     * @param password
     * @param marketingMailAccepted
     * @param callback
     * @return Future<Object of KSAccountUserInfo>
     */
    @Override
    public Future<KSAccountUserInfo> registerAsync(final String login, final String password,
                                                   final boolean marketingMailAccepted,
                                                   VPNUCallback<KSAccountUserInfo> callback) {
        return registerAsync(login, password, marketingMailAccepted, null, callback);
    }

    /**
     * Register user with login and password specified as params
     * @param login
     * @param password
     * @param marketingMailAccepted
     * @param afClickId
     * @param callback
     * @return Future<Object of KSAccountUserInfo>
     */
    @Override
    public Future<KSAccountUserInfo> registerAsync(final String login, final String password,
                                                   final boolean marketingMailAccepted,
                                                   final String afClickId,
                                                   VPNUCallback<KSAccountUserInfo> callback) {
        return client.submitTask(new Callable<KSAccountUserInfo>() {
            @Override
            public KSAccountUserInfo call() throws Exception {
                return registerWithLogin(login, password, marketingMailAccepted, afClickId);
            }
        }, callback);
    }

    /**
     * Logging out the current active session
     * @return true if user was logged out, false otherwise
     * @throws KSException
     */
    @Override
    public boolean signOut() throws KSException {
        // Outstanding requests are cancelled before logout is built and sent, so they are not left
        // running against a session that is about to be cleared.
        transport.cancelAllRequests();
        KSRequest request = requestBuilder.buildAuthRequest("logout");

        KSResponse response = transport.sendRequest(request);

        // The session is cleared after the logout request is sent, not before. If sendRequest
        // throws, this line is not reached and the local session is kept.
        transport.cleanSession();

        // This returns the server's result. The local session has already been cleared even when
        // it is false.
        return response.isResultSuccessful();
    }

    /**
     * Logging out the current active session
     * @param callback
     * @return true if user was logged out, false otherwise
     */
    @Override
    public Future<Boolean> signOutAsync(VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return signOut();
            }
        }, callback);
    }


    @Override
    public boolean resendConfirmationEmailForLogin(String email) throws KSException{
        // An empty or null address fails with code 302 before any request. recoverPassword applies
        // the same rule.
        if (TextUtils.isEmpty(email)) {
            throw transport.getLocalizedException(302);
        }

        KSRequest request = requestBuilder.buildAuthRequest("confirmaccountmailsend");

        request.putParameterObject("login", email);

        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);
        return response.isResultSuccessful();
    }

    @Override
    public Future<Boolean> resendConfirmationEmailForLoginAsync(final String email, VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return resendConfirmationEmailForLogin(email);
            }
        },callback);
    }

    @Override
    public boolean recoverPassword(String email) throws KSException {
        if (TextUtils.isEmpty(email)) {
            throw transport.getLocalizedException(302);
        }

        KSRequest request = requestBuilder.buildAuthRequest("recoveryaccountpasswordmailsend");

        request.putParameterObject("login", email);

        request.setUseSession(false);

        KSResponse response = transport.sendRequest(request);

        return  response.isResultSuccessful();
    }

    @Override
    public Future<Boolean> recoverPasswordAsync(final String email, VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return recoverPassword(email);
            }
        },callback);
    }

    /**
     * Getting all user's Teams
     * @return List<Team>
     * @throws KSException
     */
    @Override
    public List<Team> getUserTeams() throws KSException {
        Log.v(LOG_TAG, "getUserTeams");

        KSRequest request = requestBuilder.buildBvpnCustomRequest("bvpn_get_teams_with_servers");
        // Unlike the other calls here, this one is sent with the signed-in session.
        request.setUseSession(true);

        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        List<Team> teamList = new ArrayList<>();

        try {
            // A missing "bvpn_user_teams" array, or any element that is not a JSON object, fails
            // the whole call with code 1000, and no partial list is returned. An empty array gives
            // an empty list.
            JSONObject jsResponse = new JSONObject(response.getResponseMessage());
            JSONArray teams = jsResponse.getJSONArray("bvpn_user_teams");

            for (int i = 0; i < teams.length(); ++i) {
                Team team = new Team(teams.getJSONObject(i));
                teamList.add(team);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(e, 1000));
        }

        return teamList;
    }
}
