/*
 * Singleton that holds the active LocalSecurity, the locked flag and a count of wrong attempts.
 * init loads the stored type, and lock shows the lock fragment. getAccess asks the current
 * LocalSecurity to compare hashes and routes the result through callback, which unlocks or counts
 * a failure. setCurrentLocalSecurity changes the lock on a background thread: it re-keys stored
 * credentials, saves the type and bundle hash, then notifies listeners on the UI thread. mActivity
 * must be set through init before any method that uses it.
 */
package com.dordezo.privatebrowser.app.security.local;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.UIThreadHelper;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.interfaces.UIUpdateProvider;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.security.encryption.CryptoManager;
import com.dordezo.privatebrowser.app.security.ssh.ServerConfigManager;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.util.ArrayList;
import java.util.List;

public class LocalSecurityManager implements UIUpdateProvider {
    /**
     * Created eagerly; the constructor subscribes to UIUpdateManager once for the life of the
     * process.
     */
    private static LocalSecurityManager ourInstance = new LocalSecurityManager();
    private boolean isLocked;
    private AbstractActivity mActivity;
    /**
     * Volatile because setCurrentLocalSecurity writes it from a worker thread while UI code reads
     * it.
     */
    public volatile LocalSecurity currentLocalSecurity;
    public int wrongInputCounter;
    public static final int WRONG_INPUT_LIMIT = 3;

    private List<OnLocalSecurityChanged> mOnLocalSecurityChangeds = new ArrayList<>();

    public static LocalSecurityManager getInstance() {
        return ourInstance;
    }

    private LocalSecurityManager() {
        UIUpdateManager.getInstance().subscribe(this);
    }

    public void init(AbstractActivity activity) {
        mActivity = activity;
        ApplicationSettingsManager dataManager = ApplicationSettingsManager.getInstance();
        setNewCurrentType(dataManager.getLocalSecurityType());
        // Resetting here stops failed attempts from an earlier session counting toward the limit.
        wrongInputCounter = 0;
    }

    public void destroy() {
        mActivity = null;
    }

    /**
     * A null type is treated as NONE. The existing object is kept when its type already matches,
     * which preserves its bundle contents. NONE always ends as null, because
     * getNewLocalSecurityByType has no case for it.
     */
    private void setNewCurrentType(LocalSecurity.SecurityType type) {
        if (type == null) {
            setNewCurrentType(LocalSecurity.SecurityType.NONE);
            return;
        }

        if (currentLocalSecurity == null || currentLocalSecurity.getType() != type) {
            currentLocalSecurity = getNewLocalSecurityByType(type);
        }
    }

    public LocalSecurity getCurrentLocalSecurity() {
        return currentLocalSecurity;
    }

    private LocalSecurity getNewLocalSecurityByType(LocalSecurity.SecurityType type) {
        LocalSecurity localSecurity = null;
        switch (type) {
            case PIN:
                localSecurity = new PinLocalSecurity();
                break;
            case PATTERN:
                localSecurity = new PatternLocalSecurity();
                break;
            case PASSWORD:
                localSecurity = new PasswordLocalSecurity();
                break;
            case FINGERPRINT:
                localSecurity = new FingerprintLocalSecurity();
                break;
        }
        return localSecurity;
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * isLocked becomes true even when no fragment is shown, because the type is NONE or nothing is
     * set.
     */
    public void lock() {

        LogUtil.d("lock", "currentLocalSecurity = " + currentLocalSecurity);
        if(currentLocalSecurity!=null) LogUtil.d("lock", "currentLocalSecurity type = " + currentLocalSecurity.getType());

        if (currentLocalSecurity != null && currentLocalSecurity.getType() != LocalSecurity.SecurityType.NONE) {
            PrivateBrowserFragmentManager.getInstance().showLockFragment(currentLocalSecurity.getType());
        }
        isLocked = true;
    }

    public void unlock() {
        PrivateBrowserFragmentManager.getInstance().setLocked(false);
        wrongInputCounter = 0;
        isLocked = false;
    }

    /**
     * The callback is attached again on every call because currentLocalSecurity may have been
     * replaced. With nothing set, returns false and no callback runs.
     */
    public boolean getAccess() {
        if (currentLocalSecurity != null) {
            currentLocalSecurity.setCallback(callback);
            return currentLocalSecurity.requestAccess();
        }
        return false;
    }

    LocalSecurity.Callback callback = new LocalSecurity.Callback() {
        @Override
        public void onAccessGranted() {
            unlock();
        }

        @Override
        public void onAccessDenied() {
            // Example with WRONG_INPUT_LIMIT 3: the first two failures only show the message; the
            // third reaches 3, may log out, and resets the counter to 0, so counting starts again.
            wrongInputCounter++;
            LocalSecurity.SecurityType type = currentLocalSecurity.getType();
            if (wrongInputCounter >= WRONG_INPUT_LIMIT) {
                // The forced logout happens only for a logged-in, authorized user. The logout
                // result is ignored, and local cleanup runs at once without waiting for it.
                if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized()) {
                    AuthManager.getInstance().logout(mActivity, new AsyncOperationListener<Boolean>() {
                        @Override
                        public void onCompleted(Boolean b) {

                        }

                        @Override
                        public void onException(KSException e) {

                        }
                    });
                    PrivateBrowserFragmentManager.getInstance().setLocked(false);
                    clearLocalSecurity();
                    PurchaseManager.getInstance().onFinish();
                    ServerConfigManager.clearServerList();
                    PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false);

                }
                wrongInputCounter = 0;
            }

            // The English text is the fallback for FINGERPRINT, which has no branch below.
            String message = "Wrong input!";
            if (type == LocalSecurity.SecurityType.PATTERN) {
                message = mActivity.getString(R.string.S_WRONG_PATTERN);
            } else if (type == LocalSecurity.SecurityType.PIN) {
                message = mActivity.getString(R.string.S_PASSCODE_NOT_MATCH);
            } else if (type == LocalSecurity.SecurityType.PASSWORD) {
                message = mActivity.getString(R.string.S_INVALID_PASSWORD);
            }
            BrowserToast.show(mActivity, message);

        }
    };

    /**
     * A null argument removes the lock. The progress dialog is shown on the caller's thread and
     * hidden by the worker on every path, including the early return when there is nothing to
     * remove.
     */
    public void setCurrentLocalSecurity(LocalSecurity localSecurity) {

        ProgressDialogController.getInstance().showProgressDialog(mActivity.getString(R.string.S_PROCESSING), false);

        new Thread(() -> {
            ApplicationSettingsManager dataManager = ApplicationSettingsManager.getInstance();
            if (localSecurity == null) {
                if (currentLocalSecurity == null) {
                    ProgressDialogController.getInstance().hideProgressDialog();
                    return;
                }
                currentLocalSecurity = null;
                dataManager.setLocalSecurity(LocalSecurity.SecurityType.NONE);
                // Credentials are re-keyed only for non-social logins; when the lock is removed
                // they are encrypted under the literal "NO_VALUE" as the hash.
                if (AuthManager.getInstance().isLoggedIn() && !AuthManager.getInstance().isLoggedSocial()) {
                    if (dataManager.getLocalSecurityHash() != null) {
                        CryptoManager.reinitCredentials(dataManager.getLocalSecurityHash(), "NO_VALUE", mActivity);
                    }
                }
                dataManager.setLocalBundleHash("NO_VALUE");
                PrivateBrowserFragmentManager.getInstance().showSnackbar(mActivity.getString(R.string.S_LOCAL_SECURITY) + ": " + mActivity.getString(R.string.S_NOT_USED));
                PrivateBrowserApplication.getInstance().trackEvent(mActivity.getResources().getString(R.string.local_security_category), mActivity.getResources().getString(R.string.remove_lock_action));
            } else {
                currentLocalSecurity = localSecurity;
                if (AuthManager.getInstance().isLoggedIn() && !AuthManager.getInstance().isLoggedSocial()) {
                    // Uses the currently stored hash as the old key and the new bundle's hash as
                    // the new key, before the type and bundle hash below are saved.
                    CryptoManager.reinitCredentials(dataManager.getLocalSecurityHash(), currentLocalSecurity.getBundleHash(), mActivity);
                }
                dataManager.setLocalSecurity(currentLocalSecurity.getType());
                dataManager.setLocalBundleHash(currentLocalSecurity.getBundleHash());
                PrivateBrowserFragmentManager.getInstance().showSnackbar(mActivity.getString(R.string.S_LOCAL_SECURITY) + ": " + localSecurity.getType().getStringValue());
                PrivateBrowserApplication.getInstance().trackEvent(mActivity.getResources().getString(R.string.local_security_category), mActivity.getResources().getString(R.string.set_lock_action));
            }

            ProgressDialogController.getInstance().hideProgressDialog();
            // Listeners run after the dialog is hidden, and are posted to the UI thread because
            // this code is on the worker.
            notifyOnLocalSecurityChanged();
        }).start();
    }

    public void clearLocalSecurity() {
        currentLocalSecurity = null;
    }

    @Override
    public void onUpdate() {
        if (currentLocalSecurity == null) {
            init(mActivity);
            lock();
        }
    }

    public interface OnLocalSecurityChanged {
        void OnLocalSecurityChanged();
    }

    public void addOnLocalSecurityChanged(OnLocalSecurityChanged onLocalSecurityChanged) {
        // Duplicate registrations, judged by equals, are ignored, so each listener is called at
        // most once per change.
        if (!mOnLocalSecurityChangeds.contains(onLocalSecurityChanged)) {
            mOnLocalSecurityChangeds.add(onLocalSecurityChanged);
        }
    }

    public void removeOnLocalSecurityChanged(OnLocalSecurityChanged onLocalSecurityChanged) {
        mOnLocalSecurityChangeds.remove(onLocalSecurityChanged);
    }

    public void notifyOnLocalSecurityChanged() {
        UIThreadHelper.runOnUIThread(mActivity, () -> {
            for (LocalSecurityManager.OnLocalSecurityChanged onLocalSecurityChanged : mOnLocalSecurityChangeds) {
                onLocalSecurityChanged.OnLocalSecurityChanged();
            }
        });
    }
}
