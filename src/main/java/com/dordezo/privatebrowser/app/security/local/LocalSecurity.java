/*
 * Base for the lock kinds. Each subclass reports its SecurityType and writes its secret into the
 * shared SecurityBundle. requestAccess compares the bundle's serialized hash with the hash saved
 * in ApplicationSettingsManager and reports the result through Callback. setCallback must be
 * called before requestAccess, because callback starts out null.
 */
package com.dordezo.privatebrowser.app.security.local;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.util.HashManager;

public abstract class LocalSecurity {

    LocalSecurity.Callback callback;

    SecurityBundle bundle = new SecurityBundle();

    public enum SecurityType {
        PASSWORD(R.string.S_PASSWORD),
        PIN(R.string.S_PASSCODE),
        PATTERN(R.string.S_PATTERN),
        FINGERPRINT(R.string.S_TOUCHID_PASSWORD),
        NONE(R.string.S_NOT_USED);
        int resID;

        SecurityType(int resID) {
            this.resID = resID;
        }

        public String getStringValue() {
            return PrivateBrowserApplication.getInstance().getApplicationContext().getString(resID);

        }

        /**
         * MD5 of the constant's name, for example of "PIN" for PIN.
         */
        public String getNameHash() {
            return HashManager.MD5(name());
        }
    }

    public interface Callback {
        void onAccessGranted();
        void onAccessDenied();
    }

    /**
     * Calls exactly one callback method and also returns the same outcome as a boolean.
     */
    boolean requestAccess() {

        if (!getBundleHash().equals(ApplicationSettingsManager.getInstance().getLocalSecurityHash())) {
            callback.onAccessDenied();
            return false;
        }
        callback.onAccessGranted();
        return true;
    }

    public String getBundleHash() {
        return getBundle().getSerializedHash();
    }

    /**
     * Writes the type on every call, so the bundle carries the current subclass's type whenever it
     * is hashed.
     */
    private SecurityBundle getBundle() {
        bundle.setType(getType().toString());
        return bundle;
    }

    public abstract SecurityType getType();

    void setCallback(LocalSecurity.Callback callback) {
        this.callback = callback;
    }
}
