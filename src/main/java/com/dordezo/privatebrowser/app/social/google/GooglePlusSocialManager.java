/*
 * Contract for a Google sign-in backend, covering login with a typed result callback, logout, auth
 * parameters as a string map, data clearing and access to its activity. GooglePlusManager calls
 * every method through it.
 */
package com.dordezo.privatebrowser.app.social.google;

import android.app.Activity;

import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.social.SocialLogoutListener;

import java.util.HashMap;

public interface GooglePlusSocialManager {

    void performLogin(AbstractActivity activity, GoogleSocialActionResult resultListener);

    void logout(SocialLogoutListener listener);

    HashMap<String, String> getAuthParams();

    void clearData();

    Activity getActivity();

}
