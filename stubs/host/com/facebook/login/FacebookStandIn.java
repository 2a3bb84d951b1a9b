/*
 * The token built in signedIn grants every requested permission and declines none, whereas
 * Facebook's login screen lets the user decline some.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in on the Robolectric host for Facebook's login screen (FacebookActivity) and the accounts
 * behind it: a test plays the screen's answer to the login request the SDK started, and the
 * profile of a signed-in user is what ShadowGraphRequest answers for "me".
 */
public final class FacebookStandIn {

    private static final Map<String, JSONObject> PROFILES = new ConcurrentHashMap<>();

    private FacebookStandIn() {
    }

    /**
     * The answer of the login screen when the user signs in and grants the requested permissions:
     * an access token for the user, whose e-mail the Graph stand-in reports.
     */
    public static Intent signedIn(Intent loginRequest, String token, String email) {
        LoginClient.Request request = request(loginRequest);
        try {
            PROFILES.put(token, new JSONObject().put("id", "fb-" + email.hashCode()).put("name", email).put("email", email));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-" + email.hashCode(),
                request.getPermissions(), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), new Date(), null);
        return result(LoginClient.Result.createTokenResult(request, accessToken));
    }

    /** The result code that goes with signedIn; a cancel comes back as RESULT_CANCELED without data. */
    public static final int RESULT = Activity.RESULT_OK;

    public static JSONObject profile(String token) {
        return PROFILES.get(token);
    }

    public static void revoke(String token) {
        PROFILES.remove(token);
    }

    private static LoginClient.Request request(Intent loginRequest) {
        Bundle extras = loginRequest.getBundleExtra(LoginFragment.REQUEST_KEY);
        return extras.getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    private static Intent result(LoginClient.Result result) {
        Bundle extras = new Bundle();
        extras.putParcelable(LoginFragment.RESULT_KEY, result);
        return new Intent().putExtras(extras);
    }
}
