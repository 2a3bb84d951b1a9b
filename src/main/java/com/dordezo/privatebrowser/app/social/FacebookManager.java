/*
 * Wraps the Facebook SDK for login, logout, sharing and storage of the resulting auth params,
 * behind a lazily created synchronized shared instance. `init` must run before login or sharing,
 * since it creates the callback manager and the permission list. `performLogin` attaches an
 * activity listener so activity results reach the callback manager, then fetches the user's id,
 * name and email after a successful login. It builds a `loginsocial` param map and saves it as
 * JSON in preferences under `AuthManager.OAUTHCREDENTIALS`. `getAuthParams` reads the params back
 * from preferences, so they persist across app restarts. Logout signs out locally and then sends a
 * Graph API DELETE request for the permissions.
 */
package com.dordezo.privatebrowser.app.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.StructureConverter;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.activity.ActivityListener;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

    public static final String OAUTHSERVICE_TITLE = "facebook";

    private static final String LOG_TAG = FacebookManager.class.getSimpleName();

    /**
     * The application context set by `init`; it stays null until then, which is how
     * `FacebookAuthDelegate`'s constructor detects that `init` is needed.
     */
    private Context context;

    /**
     * Shared by the login and share callbacks; a new one is created on every `init`.
     */
    private CallbackManager callbackManager;

    private List<String> permissions;

    private static FacebookManager instance;

    /**
     * Forwards activity results to the callback manager. Without it the SDK's login result never
     * reaches the `FacebookCallback`. It is attached for one login and removed on each outcome.
     */
    private ActivityListener activityListener = new ActivityListener()
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            LogUtil.v(LOG_TAG, "onActivityResult");
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Cache of the last params; it is overwritten on every `getAuthParams` read and cleared by
     * `clearAuthParams`.
     */
    private HashMap<String, String> authParams;

    private FacebookManager()
    {
    }

    public static synchronized FacebookManager getInstance()
    {
        if (instance == null)
        {
            instance = new FacebookManager();
        }
        return instance;
    }

    /**
     * Calling this again re-initialises the SDK and replaces the callback manager and permission
     * list.
     */
    public void init()
    {
        LogUtil.v(LOG_TAG, "init");
        this.context = PrivateBrowserApplication.getInstance().getApplicationContext();
        FacebookSdk.sdkInitialize(this.context);
        callbackManager = CallbackManager.Factory.create();
        // The same list is embedded in the OAuth credentials sent to the server.
        permissions = Arrays.asList("email", "user_about_me");
    }

    public void performLogin(AbstractActivity activity, SocialActionResult handler)
    {
        LogUtil.v(LOG_TAG, "performLogin");


        // Must be in place before login starts, because the login result comes back through the
        // activity's `onActivityResult`.
        activity.addActivityListener(activityListener);

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                LogUtil.v(LOG_TAG, "performLogin onSuccess");

                // The progress dialog is shown only when `AuthManager` reports a social login, and
                // nothing here dismisses it.
                if (AuthManager.getInstance().isLoggedSocial()) {
                    ProgressDialogController.getInstance().showProgressDialog(context.getString(R.string.S_LOGGING_IN), false);
                }
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        (object, response) -> {
                            LogUtil.v(LOG_TAG, "Get email response: " + response);
                            // A missing response or JSON body counts as failure even though the
                            // SDK login succeeded, and nothing is saved.
                            if (response == null || response.getJSONObject() == null) {
                                activity.removeActivityListener(activityListener);
                                if (handler != null) {
                                    handler.onFail();
                                }
                            } else {
                                // Params are saved before `handler.onSuccess`, so the delegate's
                                // success callback reads fresh values from preferences.
                                handleLogin(loginResult, response);
                                activity.removeActivityListener(activityListener);
                                if (handler != null) {
                                    handler.onSuccess();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                LogUtil.v(LOG_TAG, "performLogin onCancel");
                activity.removeActivityListener(activityListener);
                if (handler != null) {
                    // On cancel, the app is signed out only when a handler is given; `onError`
                    // signs out in every case.
                    AuthManager.getInstance().logout(activity, null);
                    handler.onFail();
                }
            }

            @Override
            public void onError(FacebookException e) {
                LogUtil.v(LOG_TAG, "performLogin onError");
                e.printStackTrace();
                AuthManager.getInstance().logout(activity, null);
                activity.removeActivityListener(activityListener);
                if (handler != null) {
                    handler.onFail();
                }
            }
        });


        // Starts login. The result flows from the activity listener to the callback manager and
        // then to the callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);

    }


    /**
     * Signs out locally, then asks to DELETE the granted permissions with the token held before
     * the sign-out. The listener runs only for a non-null response, whether or not it carries an
     * error.
     */
    public void logout(SocialLogoutListener logoutListener) {

        LogUtil.v(LOG_TAG, "logout " + AccessToken.getCurrentAccessToken());

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        LoginManager.getInstance().logOut();

        new GraphRequest(
                accessToken,
                "/{user-id}/permissions/",
                null,
                HttpMethod.DELETE,
                response -> {
                    if (response != null) {
                        LogUtil.v(LOG_TAG, "onCompleted " + response.getRawResponse());
                        response.getError();
                        if (logoutListener != null) {
                            LogUtil.v(LOG_TAG, "onLogout");
                            logoutListener.onLogout();
                        }
                    }
                }
        ).executeAsync();
    }


    /**
     * Same steps as `logout`, but `executeAndWait` blocks until the request completes, so no
     * listener is needed and the caller must be off the UI thread.
     */
    public void logoutSync() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        LoginManager.getInstance().logOut();

        new GraphRequest(
                accessToken,
                "/{user-id}/permissions/",
                null,
                HttpMethod.DELETE,
                response -> {
                    if (response != null) {
                        LogUtil.v(LOG_TAG, "onCompleted " + response.getRawResponse());
                        response.getError();
                    }
                }
        ).executeAndWait();

    }



    /**
     * Shares a fixed link; the result callbacks only log. When `ShareDialog.canShow` rejects link
     * content, the method returns without showing anything.
     */
    public void showShareDialog(Activity activity)
    {
        LogUtil.v(LOG_TAG, "buildShareDialog");

        ShareDialog shareDialog = new ShareDialog(activity);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                LogUtil.v(LOG_TAG, "Sharing onSuccess");
            }

            @Override
            public void onCancel() {
                LogUtil.e(LOG_TAG, "Sharing onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.e(LOG_TAG, "Sharing onError " + error.toString());
            }
        });

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle("Facebook")
                    .setContentDescription(activity.getResources().getString(R.string.S_SHARE_FACEBOOK))
                    .setContentUrl(Uri.parse("https://www.sharelink.example/"))
                    .build();

            shareDialog.show(content);
        }

    }


    /**
     * Turns a successful login and the `/me` response into the param map that the auth delegates
     * send to the server.
     */
    private void handleLogin(LoginResult loginResult, GraphResponse graphResponse) {

        // Converts the token's expiry from milliseconds to seconds: for example, 5,000,000 ms
        // becomes 5,000.
        long expiresAt = loginResult.getAccessToken().getExpires().getTime() / 1000;
        String oauthtoken = loginResult.getAccessToken().getToken();

        OauthCredentials credentials = new OauthCredentials(expiresAt, oauthtoken, permissions);

        String login = null;
        try {
            // When the response has no email, `getString` throws, `login` stays null, and null is
            // stored under "login".
            login = graphResponse.getJSONObject().getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> authParams = new HashMap<>();
        // The delegates take this action out of the map and use it as the Response action.
        authParams.put("action", "loginsocial");
        authParams.put("social_login_version", "2");
        authParams.put("login", login);
        authParams.put("oauthservice", FacebookManager.OAUTHSERVICE_TITLE);
        authParams.put("oauthcredentials", credentials.toJSON().toString());

        // Only the keys are logged, so the token and email stay out of the log.
        for (String key : authParams.keySet()) {
            LogUtil.i(LOG_TAG, key);
        }

        setAuthParams(authParams);
    }

    /**
     * Caches the map and persists it as JSON, so later `getAuthParams` calls see it even after a
     * restart.
     */
    public void setAuthParams(HashMap<String, String> authParams) {
        this.authParams = authParams;
        JSONObject jsonObject = StructureConverter.convertMapToJSON(authParams);

        KSPreferencesManager.getInstance().saveJSONPreference(AuthManager.OAUTHCREDENTIALS,
                jsonObject);

    }

    public HashMap<String, String> getAuthParams() {
        JSONObject json = KSPreferencesManager.getInstance().getJSONPreference(AuthManager.OAUTHCREDENTIALS);
        // The converter's map is treated as `HashMap<String, String>` without a check; each call
        // replaces the cached field with a newly read map.
        authParams = (HashMap) StructureConverter.convertJSONToMap(json);
        return authParams;
    }

    public void clearAuthParams() {
        authParams = null;
        KSPreferencesManager.getInstance().clearPreference(AuthManager.OAUTHCREDENTIALS);
    }

    public Context getContext() {
        return context;
    }
}
