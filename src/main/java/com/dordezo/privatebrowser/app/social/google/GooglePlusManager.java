/*
 * Process-wide singleton front for Google sign-in that delegates to the Oauth2GooglePlusManager
 * singleton through the GooglePlusSocialManager interface. init must run first: until then the
 * delegate is null, so login, logout and clearData do nothing and getAuthParams returns null.
 * performLogin wraps the caller's SocialActionResult in a GoogleSocialActionResult that logs each
 * outcome and turns a broken API into a failure. On success it also shows a logging-in progress
 * dialog if AuthManager reports a social login.
 */
package com.dordezo.privatebrowser.app.social.google;

import android.app.Activity;
import android.content.Context;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.social.SocialActionResult;
import com.dordezo.privatebrowser.app.social.SocialLogoutListener;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.util.HashMap;

public class GooglePlusManager {

    private static final String LOG_TAG = GooglePlusManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call.
     */
    private static GooglePlusManager instance;

    private GooglePlusSocialManager googlePlusManager;
    private Context context;

    public void init(AbstractActivity activity) {
        // Uses the application context for string lookups, so this long-lived singleton does not
        // hold the activity.
        context = PrivateBrowserApplication.getInstance().getApplicationContext();
        Oauth2GooglePlusManager.getInstance().init(activity);
        googlePlusManager = Oauth2GooglePlusManager.getInstance();
    }

    /**
     * synchronized so that concurrent first calls create only one instance; the other fields are
     * not guarded.
     */
    public static synchronized GooglePlusManager getInstance() {
        if (instance == null) {
            instance = new GooglePlusManager();
        }
        return instance;
    }

    public void performLogin(AbstractActivity activity, SocialActionResult resultListener) {
        GoogleSocialActionResult googleResultListener = new GoogleSocialActionResult() {
            @Override
            public void onBrokenApi() {
                LogUtil.e(LOG_TAG, "onBrokenApi!");
                // The caller's listener sees a broken API only as onFail, with no way to tell it
                // apart from other failures.
                onFail();
            }

            @Override
            public void onSuccess() {
                LogUtil.v(LOG_TAG, "onSuccess!");

                // The progress dialog appears only when AuthManager already reports a social
                // login, and it is shown before the caller's onSuccess runs.
                if (AuthManager.getInstance().isLoggedSocial()) {
                    ProgressDialogController.getInstance().showProgressDialog(context.getString(R.string.S_LOGGING_IN), false);
                }

                if (resultListener != null) {
                    resultListener.onSuccess();
                }
            }

            @Override
            public void onFail() {
                LogUtil.v(LOG_TAG, "onFail");

                if (resultListener != null) {
                    resultListener.onFail();
                }
            }
        };

        if(googlePlusManager != null){
            googlePlusManager.performLogin(activity, googleResultListener);
        }

    }

    public void logout(SocialLogoutListener listener) {
        if(googlePlusManager != null){
            googlePlusManager.logout(listener);
        }
    }

    public HashMap<String, String> getAuthParams() {
        if(googlePlusManager != null) {
            return googlePlusManager.getAuthParams();
        }
        return null;
    }

    public void clearData() {
        if(googlePlusManager != null){
            googlePlusManager.clearData();
        }
    }

    /**
     * Unlike the other delegating methods, this has no null check, so calling it before init
     * throws NullPointerException.
     */
    public Activity getActivity() {
        return googlePlusManager.getActivity();
    }

}
