/*
 * Implements EncryptionManager with the same AesCbcWithIntegrity scheme and shared SALT preference
 * as CryptoManager, but caches the salt in a field that is loaded or created when the object is
 * built. Keys are derived afresh from the seed and salt on every call, and failures come back as
 * an empty string. The verbose markers go straight to android.util.Log, so unlike the package Log
 * wrapper they are not gated by its switch.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption;

import android.text.TextUtils;
import android.util.Log;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class KSDefaultCryptoManager implements EncryptionManager {
    private static final String LOG_TAG = KSDefaultCryptoManager.class.getSimpleName();

    /**
     * Cached after construction, so an existing instance does not see a later change to the stored
     * preference.
     */
    private String salt = null;

    /**
     * Salt generation can throw GeneralSecurityException, so callers must handle it when
     * constructing this class.
     */
    public KSDefaultCryptoManager() throws GeneralSecurityException {
        KSPreferencesManager preferencesManager = KSPreferencesManager.getInstance();
        salt = preferencesManager.getPreference(KSPreferencesManager.SALT);
        if (TextUtils.isEmpty(salt)) {
            salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
            preferencesManager.savePreference(KSPreferencesManager.SALT, salt);
        }
    }

    @Override
    public String encrypt(String clearText) {
        // The single-argument forms share the package's default key seed, so that decrypt gets
        // back what encrypt made.
        return encrypt(CryptoManager.defPassword, clearText);
    }

    @Override
    public String decrypt(String cipher) {
        return decrypt(CryptoManager.defPassword, cipher);
    }

    public String encrypt(String seed, String clearText) {
        String result = "";
        try {
            KSPreferencesManager preferencesManager = KSPreferencesManager.getInstance();
            // Fallback that repeats the constructor's load-or-create step if the field is still
            // empty.
            if (TextUtils.isEmpty(salt)) {
                salt = preferencesManager.getPreference(KSPreferencesManager.SALT);
                if (TextUtils.isEmpty(salt)) {
                    salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
                    preferencesManager.savePreference(KSPreferencesManager.SALT, salt);
                }
            }
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(seed, salt);
            // This is the same serialized form CryptoManager.encrypt returns, so while the stored
            // salt is unchanged, either class can decrypt the other's output for the same seed.
            result = AesCbcWithIntegrity.encrypt(clearText, keys).toString();

            Log.v(LOG_TAG, "-------encrypt------------");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String decrypt(String seed, String cipher) {
        String result = "";
        try {
            KSPreferencesManager preferencesManager = KSPreferencesManager.getInstance();
            if (TextUtils.isEmpty(salt)) {
                salt = preferencesManager.getPreference(KSPreferencesManager.SALT);
                // Unlike CryptoManager.decrypt, a missing salt here is generated and saved. Keys
                // derived from that new salt then fail the integrity check on any earlier
                // ciphertext, and the call returns an empty string.
                if (TextUtils.isEmpty(salt)) {
                    salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
                    preferencesManager.savePreference(KSPreferencesManager.SALT, salt);
                }
            }
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(seed, salt);
            AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(cipher);
            result = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);

            Log.v(LOG_TAG, "-------decrypt------------");
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

}
