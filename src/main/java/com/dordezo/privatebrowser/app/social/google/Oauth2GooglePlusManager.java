/*
 * Signs a user in with Google, exchanges the returned server auth code for OAuth tokens and stores
 * them as login parameters for the app's own social login, and signs the user out again. One
 * shared instance holds the activity, sign-in client, account and result listener, so init must
 * run before performLogin or logout. Login runs from performLogin through the activity result into
 * handleSignInResult, then a background token request, handleLogin, and finally onLoginSuccess or
 * onLoginFail, which report to the listener. Logout signs out, revokes access and disconnects,
 * connecting first on a worker thread when needed. Stored parameters are read and cleared through
 * shared preferences.
 */
package com.dordezo.privatebrowser.app.social.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.StructureConverter;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.activity.ActivityListener;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.social.OauthCredentials;
import com.dordezo.privatebrowser.app.social.SocialLogoutListener;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2GooglePlusManager implements GooglePlusSocialManager,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = Oauth2GooglePlusManager.class.getSimpleName();

    /**
     * Sent as social_login_version in the stored auth parameters.
     */
    public static final int LOGIN_VERSION = 2;

    /**
     * Sent as the oauthservice value in the stored auth parameters.
     */
    private static final String OAUTHSERVICE_TITLE = "googleplus";

    /**
     * OAuth grant type for trading the one-time server auth code in performServerCall.
     */
    private static final String GRANT_TYPE = "authorization_code";

    /**
     * Default token endpoint, used when no override is stored under TOKEN_URL_PREF.
     */
    private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

    /**
     * A stored address here replaces TOKEN_URL (runs and tests on a local server).
     */
    private static final String TOKEN_URL_PREF = "GOOGLE_TOKEN_URL";

    /**
     * Created lazily by getInstance; all callers share its activity, client and listener state.
     */
    private static Oauth2GooglePlusManager instance;

    /**
     * Set by init; used for the Play services check, error dialogs, the progress dialog and
     * launching sign-in.
     */
    private Activity activity;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last signed-in account; it persists across logins until a successful sign-out clears it in
     * handleSignOut.
     */
    private GoogleSignInAccount account;
    /**
     * Request code that tags the sign-in intent and the Play services error dialog, and is matched
     * in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Receives the login outcome; each performLogin replaces it, and it is cleared after a failure
     * is reported.
     */
    private GoogleSocialActionResult resultListener;

    /**
     * Registered on the activity in performLogin, so the activity's results are forwarded to the
     * private onActivityResult.
     */
    private ActivityListener activityListener = (requestCode, resultCode, data) -> onActivityResult(requestCode, resultCode, data);

    private Oauth2GooglePlusManager() {

    }


    /**
     * Returns the one shared manager, creating it on the first call.
     */
    public static Oauth2GooglePlusManager getInstance() {
        if (instance == null)
            instance = new Oauth2GooglePlusManager();

        return instance;
    }

    /**
     * Sets up the Google sign-in client; call before logging in or out.
     */
    public void init(AbstractActivity activity) {
        LogUtil.d(LOG_TAG, "init");
        this.activity = activity;

        // The client ID and secret are read from string resources into static fields, which
        // performServerCall's token request reads later.
        CLIENT_ID = activity.getString(R.string.google_plus_web_app_id);
        CLIENT_SECRET = activity.getString(R.string.google_plus_web_app_secret);

        // Requesting a server auth code for the web client ID is what gives handleSignInResult a
        // code to exchange for tokens; the true flag forces a code that can yield a refresh token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.PROFILE), new Scope("openid"), new Scope("email"))
                .requestServerAuthCode(CLIENT_ID, true)
                .requestEmail()
                .requestProfile()
                .requestId()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    /**
     * True only when Play services report SUCCESS for the activity; logout uses it to skip the
     * Google sign-out when they are missing.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);

        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Starts the Google sign-in flow.
     */
    @Override
    public void performLogin(AbstractActivity activity, GoogleSocialActionResult listener) {
        LogUtil.d(LOG_TAG, "performLogin");

        // Stored so that later callbacks (the activity result, a connection failure, the token
        // exchange) can report to it.
        this.resultListener = listener;

        // Sends the activity's results to onActivityResult through activityListener.
        activity.addActivityListener(activityListener);

        // The sign-in intent is launched on the UI thread; its result comes back under RC_SIGN_IN
        // in onActivityResult.
        activity.runOnUiThread(()-> {
            this.resultListener = listener;

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        });
    }

    private static void share(Context context, String message, String link) {
        LogUtil.d(LOG_TAG, "message = " + message + ", url = " + link);
        String shareString = message.replace("\n", "");
        String fullUrl = "https://plus.google.com/share?url=" + link + "&content=" + shareString + "&title=" + shareString;
        LogUtil.d(LOG_TAG, "url: " + fullUrl);
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setData(Uri.parse(fullUrl));
        context.startActivity(shareIntent);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // For a missing or disabled Play services app, Google's resolution dialog is shown first;
        // any connection failure then fails the pending login.
        if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING ||
                connectionResult.getErrorCode() == ConnectionResult.SERVICE_DISABLED) {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionResult.getErrorCode(), RC_SIGN_IN).show();
        }

        if (resultListener != null) {
            resultListener.onFail();
        }
    }

    /**
     * Receives every activity result through activityListener; only RC_SIGN_IN results are decoded
     * into a sign-in result and handled.
     */
    private void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v(LOG_TAG, "onActivityResult " + requestCode + ", resultCode " + resultCode);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }


    }

    private void silentLogin(OptionalPendingResult<GoogleSignInResult> pendingResult) {
        if (pendingResult.isDone()) {
            // There's immediate result available.
            GoogleSignInResult result = pendingResult.get();
            handleSilentSignInResult(result);
        } else {
            // There's no immediate result ready, waits for the async callback.
            pendingResult.setResultCallback(googleSignInResult -> {
                handleSilentSignInResult(googleSignInResult);
            });
        }
    }

    private void handleSilentSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully.
            handleSignInResult(result);
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * A null result fails the login. On success the account is stored, and its server auth code,
     * if present, is exchanged for tokens on a background thread; the token JSON goes to
     * handleGoogleServerTokenResponse, and a failed exchange fails the login.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            LogUtil.v(LOG_TAG, "handleSignInResult:" + result.isSuccess() + " " + result.getStatus().getStatusMessage());

            if (result.isSuccess()) {
                // Signed in successfully.

                account = result.getSignInAccount();
            } else {

                onLoginFail();
            }

            if (account != null) {

                LogUtil.v(LOG_TAG, "Signed in successfully");

                // The email travels with the code so that handleLogin can use it as the login
                // name.
                final String authCode = account.getServerAuthCode();
                final String email = account.getEmail();

                if (authCode != null) {
                    // These callbacks run on performServerCall's worker thread, so handleLogin and
                    // the result listener are reached off the UI thread.
                    performServerCall(authCode, new AsyncOperationListener<JSONObject>() {

                        @Override
                        public void onCompleted(JSONObject result) {
                            handleGoogleServerTokenResponse(result, authCode, email);

                        }

                        @Override
                        public void onException(KSException exception) {
                            onLoginFail();
                        }

                    });
                }
            }

        } else
            onLoginFail();

    }

    /**
     * A null JSON object counts as a failed exchange.
     */
    private void handleGoogleServerTokenResponse(JSONObject result, String authCode, String email) {
        if (result != null) {
            handleLogin(result, authCode, email);
        } else {
            onLoginFail();
        }
    }

    /**
     * Turns the token response into stored login parameters, then reports success. expires_in,
     * access_token, id_token and token_type are required: a missing one throws JSONException,
     * which fails the login and skips onLoginSuccess.
     */
    private void handleLogin(JSONObject result, String authCode, String email) {
        LogUtil.d(LOG_TAG, "handleLogin");

        try {

            // getString coerces a numeric JSON value to text, so an expires_in of 3599 arrives as
            // "3599".
            String expiresIn = result.getString("expires_in");
            String accessToken = result.getString("access_token");
            String idToken = result.getString("id_token");
            String refreshToken = "";

            // A missing refresh_token leaves the empty default in place instead of failing the
            // login.
            try {
                refreshToken = result.getString("refresh_token");
            } catch (JSONException e) {
                // refresh_token is optional in the response
            }

            // Extra fields carried inside the credentials JSON; refreshToken is empty when the
            // response had none.
            HashMap<String, String> params = new HashMap<>();

            params.put("refreshToken", refreshToken);
            params.put("token_type", result.getString("token_type"));
            params.put("serviceProvider", "Google");
            params.put("expires_in", expiresIn);
            params.put("code", authCode);
            params.put("email", email);

            // expires_in is in seconds: "3599" parses to 3599.0 here, and expires_on below becomes
            // the current time plus 3,599,000 ms.
            OauthCredentials oauthCredentials = new OauthCredentials(Double.valueOf(expiresIn), accessToken);
            oauthCredentials.setIdToken(idToken);
            oauthCredentials.setAdditionalParams(params);
            LogUtil.d(LOG_TAG, "oauthcredentials created");

            // Parameters for the app's social login request; they are saved as one JSON
            // preference, not sent from here.
            HashMap<String, String> authParams = new HashMap<String, String>();
            authParams.put("action", "loginsocial");
            authParams.put("social_login_version", String.valueOf(LOGIN_VERSION));

            authParams.put("override_service", "android");
            authParams.put("login", email);
            // Milliseconds, as the delegates compare it with the current time; expires_in is in
            // seconds.
            authParams.put("expires_on", String.valueOf(System.currentTimeMillis() + Math.round(Double.valueOf(expiresIn) * 1000)));
            authParams.put("oauthservice", OAUTHSERVICE_TITLE);
            // The credentials object is nested as a JSON string inside the flat string map.
            authParams.put("oauthcredentials", oauthCredentials.toJSON().toString());

            // Saves under AuthManager.OAUTHCREDENTIALS, where getAuthParams reads it back and
            // clearData removes it.
            setAuthParams(authParams);


        } catch (JSONException e) {
            e.printStackTrace();
            onLoginFail();
            return;
        }

        // Reached only when every required field parsed and the parameters were saved.
        onLoginSuccess();
    }

    /**
     * Reads the stream one byte at a time until end of stream, then closes it; returns null if
     * reading throws IOException.
     */
    private String receiveResponse(InputStream content) {
        try {
            int c;
            StringBuffer buffer = new StringBuffer();
            while ((c = content.read()) != -1) {
                buffer.append((char) c);
            }
            content.close();
            return buffer.toString();
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "get response failed");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filled from resources by init; performServerCall reads them on its worker thread, so init
     * must run first.
     */
    private static String CLIENT_ID;
    private static String CLIENT_SECRET;

    /**
     * Exchanges the auth code with a form-encoded POST on a new thread. Any exception (network,
     * non-JSON body) calls onException with a null exception; otherwise the parsed JSON goes to
     * onCompleted. Both calls happen on that thread.
     */
    private void performServerCall(String authCode, AsyncOperationListener<JSONObject> listener) {

        Thread serverCallThread = new Thread() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    List<NameValuePair> nameValuePairs;
                    String responseJsonString;
                    JSONObject result;
                    // A stored TOKEN_URL_PREF value is used when present; a null preference falls
                    // back to TOKEN_URL.
                    String tokenUrl = KSPreferencesManager.getInstance().getPreference(TOKEN_URL_PREF);
                    HttpPost tokenRequest = new HttpPost(tokenUrl != null ? tokenUrl : TOKEN_URL);
                    nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("grant_type", GRANT_TYPE));
                    nameValuePairs.add(new BasicNameValuePair("client_id", CLIENT_ID));
                    nameValuePairs.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
                    nameValuePairs.add(new BasicNameValuePair("redirect_uri", ""));
                    nameValuePairs.add(new BasicNameValuePair("code", authCode));
                    tokenRequest.setHeader("Content-Type",
                            "application/x-www-form-urlencoded");
                    tokenRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = client.execute(tokenRequest);
                    InputStream content = response.getEntity().getContent();

                    responseJsonString = receiveResponse(content);
                    // A JSON error body still parses here; handleLogin then fails on its missing
                    // token fields.
                    result = new JSONObject(responseJsonString);

                    if (listener != null)
                        listener.onCompleted(result);
                } catch (Exception e) {
                    if (listener != null)
                        listener.onException(null);
                    e.printStackTrace();
                }
            }
        };

        serverCallThread.start();

    }

    @Override
    public void logout(SocialLogoutListener listener) {
        // Without Play services, or when reconnecting fails, there is no Google session to end:
        // the listener is told at once (the delegate waits for it).
        if (!isGooglePlayServicesAvailable()) {
            if (listener != null)
                listener.onLogout();
            return;
        }

        // With no client (init never ran), nothing happens and the listener is not called.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                performLogout(listener);
            } else {
                // blockingConnect blocks, so it runs on a new single-thread executor rather than
                // the caller's thread; the listener may then be called from that worker.
                ExecutorService executorService = Executors.newSingleThreadExecutor();

                executorService.submit(()-> {
                    ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();
                    if (connectionResult.isSuccess()) {
                        performLogout(listener);
                    } else if (listener != null) {
                        listener.onLogout();
                    }
                });
            }
        }

    }

    /**
     * Returns without notifying the listener if the client is not connected. After signOut
     * completes, revocation is posted to the UI thread, a successful status disconnects the client
     * and clears the account, and the listener gets onLogout whatever the status.
     */
    private void performLogout(SocialLogoutListener listener) {

        if (!mGoogleApiClient.isConnected())
            return;

        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                revokeAccess();
                handleSignOut(status);

                if (listener!= null)
                    listener.onLogout();
            }

        });
    }


    /**
     * Posted to the UI thread; skipped when the client is no longer connected, and any exception
     * it throws is swallowed.
     */
    private void revokeAccess() {
        LogUtil.v(LOG_TAG, "revokeAccess");
        activity.runOnUiThread(()-> {
            try {
                if (mGoogleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient);
                }

            } catch (Exception e) {

            }
        });
    }

    /**
     * Only a successful status disconnects the client and forgets the account; a failed one leaves
     * both in place.
     */
    private void handleSignOut(Status status) {
        LogUtil.v(LOG_TAG, "handleSignOut " + status.isSuccess());

        if (status.isSuccess()) {
            LogUtil.v(LOG_TAG, "Signed out successfully");
            mGoogleApiClient.disconnect();
            account = null;
        }

    }

    /**
     * Converts the map to JSON through StructureConverter; getAuthParams does the reverse.
     */
    private void setAuthParams(HashMap<String, String> authParams) {
        KSPreferencesManager.getInstance().saveJSONPreference(AuthManager.OAUTHCREDENTIALS, StructureConverter.convertMapToJSON(authParams));
    }

    @Override
    public HashMap<String, String> getAuthParams() {
        // Returns the map that handleLogin last stored, read back from the same preference key.
        return (HashMap<String, String>) StructureConverter.convertJSONToMap(KSPreferencesManager.getInstance().getJSONPreference(AuthManager.OAUTHCREDENTIALS));
    }

    @Override
    public void clearData() {
        // Stored credentials are removed before the Google sign-out, which runs with no listener
        // to notify.
        KSPreferencesManager.getInstance().clearPreference(AuthManager.OAUTHCREDENTIALS);
        logout(null);
    }


    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Does nothing until init has set the activity; true shows the loading dialog, false hides it.
     */
    private void showProgressIndicator(boolean active) {
        if (activity == null)
            return;

        if (active) {

            ProgressDialogController.getInstance().showProgressDialog(activity.getString(R.string.S_LOADING), false);
        } else {
            ProgressDialogController.getInstance().hideProgressDialog();
        }

    }

    /**
     * Hides the progress dialog and reports success; the listener is kept, unlike in onLoginFail,
     * which clears it.
     */
    private void onLoginSuccess() {
        showProgressIndicator(false);


        if (resultListener != null) {
            resultListener.onSuccess();

        }

    }

    /**
     * Ends any Google session with logout(null), then reports onFail once: clearing the listener
     * keeps later failures in the same attempt from reporting again.
     */
    private void onLoginFail() {
        showProgressIndicator(false);

        logout(null);

        if (resultListener != null) {
            LogUtil.e(LOG_TAG, "Signed out!");
            resultListener.onFail();
            resultListener = null;
        }
    }

}
