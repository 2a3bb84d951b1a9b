/*
 * Adapts Google sign-in through `GooglePlusManager` to the shared auth-delegate interface,
 * blocking the calling thread while the login runs on the UI thread.
 * `resolveCustomAuthorizationWithHandler` reuses stored OAuth params whose `expires_on` is not
 * past; otherwise it starts `performLogin` and waits on a semaphore until the result callback
 * fires. It then returns the manager's params as a Response, with the action taken out of the map.
 * `logout` waits for the manager's asynchronous sign-out, and `clearData` passes the call straight
 * to the manager.
 */
package com.dordezo.privatebrowser.app.social;

import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.social.google.GooglePlusManager;
import com.dordezo.privatebrowser.app.social.google.SocialAuthDelegate;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class GooglePlusAuthDelegate extends SocialAuthDelegate {


    private final static String LOG_TAG = GooglePlusAuthDelegate.class.getSimpleName();

    private AbstractActivity activity;

    /**
     * The manager is tied to one activity, so constructing a delegate for a different activity
     * re-initialises it with that activity.
     */
    public GooglePlusAuthDelegate(AbstractActivity activity) {
        super();
        this.activity = activity;
        if (activity != GooglePlusManager.getInstance().getActivity()) {
            LogUtil.v(LOG_TAG, "reinit GooglePlusManager");
            GooglePlusManager.getInstance().init(activity);
        }
    }

    @Override
    public KSAuthDelegate.Response resolveCustomAuthorizationWithHandler() {
        // The single permit is taken at once, so the second acquire below blocks until a result
        // callback gives it back.
        final Semaphore semaphore = new Semaphore(1);
        try {
            semaphore.acquire();

            HashMap<String, String> params = AuthManager.getInstance().getOAuthParams();

            GoogleSocialActionResult socialActionResult = new GoogleSocialActionResult() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    semaphore.release();
                }

                @Override
                public void onFail() {
                    super.onFail();
                    // On failure the app is signed out before the waiting thread is released, so
                    // the sign-out happens before the method returns null.
                    AuthManager.getInstance().logout(activity, null);
                    semaphore.release();
                }
            };

            String expiresOnStr = null;
            // The stored value is compared against `currentTimeMillis`: for example, an
            // `expires_on` of "2000" at time 1000 gives 1000 ≥ 0, so stored params are used
            // without a login.
            if (params != null && (expiresOnStr = params.get("expires_on")) !=null &&
                    (Long.valueOf(expiresOnStr) - System.currentTimeMillis()) >= 0) {
                socialActionResult.onSuccess();
            } else {
                // This method must be called off the UI thread, because the login callbacks that
                // release the permit need that thread.
                activity.runOnUiThread(() -> GooglePlusManager.getInstance().performLogin(activity, socialActionResult));
                // Blocks until the login callback releases the semaphore
                semaphore.acquire();
            }

            // Null after a failed login, which makes the method return null.
            params = socialActionResult.getAuthParams();
            if (params != null) {

                String actionStr = params.get("action");
                // The action is removed so the Response params hold only the remaining fields.
                params.remove("action");
                if (actionStr != null) {
                    return new KSAuthDelegate.Response(actionStr, params);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, "InterruptedException " + e.getMessage());
        }

        // Reached after an interruption, a failed login, or params that have no action.
        return null;
    }


    @Override
    public void logout() {
        // Blocks until `GooglePlusManager` calls the logout listener, which releases the permit.
        final Semaphore semaphore = new Semaphore(1);
        try {
            semaphore.acquire();

            GooglePlusManager.getInstance().logout(() -> semaphore.release());

            semaphore.acquire();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearData() {
        GooglePlusManager.getInstance().clearData();
    }

    /**
     * Records the outcome of one login: success copies the manager's current params, and failure
     * leaves null.
     */
    class GoogleSocialActionResult implements SocialActionResult {

        private HashMap<String, String> authParams;

        @Override
        public void onSuccess() {
            LogUtil.v(LOG_TAG, "GoogleSocialActionResult onSuccess");
            authParams = GooglePlusManager.getInstance().getAuthParams();
        }

        @Override
        public void onFail() {
            LogUtil.v(LOG_TAG, "GoogleSocialActionResult onFail");
            authParams = null;
        }

        public HashMap<String, String> getAuthParams() {
            return authParams;
        }
    }
}
