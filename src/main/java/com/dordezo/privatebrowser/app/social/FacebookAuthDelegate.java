/*
 * Adapts Facebook login to the shared auth-delegate interface by blocking the calling thread while
 * the login runs on the UI thread. `resolveCustomAuthorizationWithHandler` reuses stored OAuth
 * params while their `expires_on` is not past; otherwise it starts `FacebookManager.performLogin`
 * and waits on a semaphore until the result callback fires. It then turns the saved auth params
 * into a Response, taking the action out of the map. `logout` waits the same way for the
 * asynchronous sign-out, while `clearData` signs out synchronously and deletes the stored params.
 */
package com.dordezo.privatebrowser.app.social;

import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.social.google.SocialAuthDelegate;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class FacebookAuthDelegate extends SocialAuthDelegate {

    private final static String LOG_TAG = FacebookAuthDelegate.class.getSimpleName();

    private AbstractActivity activity;


    /**
     * Runs `FacebookManager.init` whenever the manager's context differs from this activity's
     * application context, including the first time, when that context is still null.
     */
    public FacebookAuthDelegate(AbstractActivity activity) {
        super();
        this.activity = activity;
        if (activity.getApplicationContext() != FacebookManager.getInstance().getContext()) {
            FacebookManager.getInstance().init();
        }
    }

    @Override
    public KSAuthDelegate.Response resolveCustomAuthorizationWithHandler() {
        // The single permit is taken at once, so the second acquire below blocks until `onSuccess`
        // or `onFail` gives it back.
        final Semaphore semaphore = new Semaphore(1);
        try {
            semaphore.acquire();

            HashMap<String, String> params = AuthManager.getInstance().getOAuthParams();

            FacebookSocialActionResult socialActionResult = new FacebookSocialActionResult() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    semaphore.release();
                }

                @Override
                public void onFail() {
                    super.onFail();
                    semaphore.release();
                }
            };

            String expiresOnStr = null;
            // The stored value is compared against `currentTimeMillis`: for example, an
            // `expires_on` of "2000" at time 1000 gives 1000 ≥ 0, so login is skipped; at time
            // 3000 the difference is negative and login runs.
            if (params != null && (expiresOnStr = params.get("expires_on")) !=null &&
                    (Long.valueOf(expiresOnStr) - System.currentTimeMillis()) >= 0) {
                // Called directly on this thread; it releases a permit that nothing is waiting for
                // and loads the params saved in preferences.
                socialActionResult.onSuccess();
            } else {
                // This method must be called off the UI thread, because the login callbacks that
                // release the permit need that thread.
                activity.runOnUiThread(() -> FacebookManager.getInstance().performLogin(activity, socialActionResult));
                // Blocks until the login callback releases the semaphore
                semaphore.acquire();
            }


            // Null after a failed login, which makes the method return null.
            params = socialActionResult.getAuthParams();
            if (params != null) {

                String actionStr = params.get("action");
                // This map is the same object `FacebookManager` caches in its field, so removing
                // the action also changes that cached copy.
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
        // Same blocking pattern: the permit comes back only when `FacebookManager` calls the
        // logout listener.
        final Semaphore semaphore = new Semaphore(1);
        try {
            semaphore.acquire();

            FacebookManager.getInstance().logout(() -> semaphore.release());

            semaphore.acquire();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearData() {
        // `logoutSync` waits for a network request to finish, so this must not run on the UI
        // thread.
        FacebookManager.getInstance().logoutSync();
        FacebookManager.getInstance().clearAuthParams();
    }

    /**
     * Records the outcome of one login: success copies the params `FacebookManager` has persisted,
     * and failure leaves null.
     */
    class FacebookSocialActionResult implements SocialActionResult {

        private HashMap<String, String> authParams;

        @Override
        public void onSuccess() {
            authParams = FacebookManager.getInstance().getAuthParams();
        }

        @Override
        public void onFail() {
            authParams = null;
        }

        public HashMap<String, String> getAuthParams() {
            return authParams;
        }
    }
}
