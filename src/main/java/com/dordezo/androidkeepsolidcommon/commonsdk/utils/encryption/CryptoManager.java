/*
 * Encrypts and decrypts strings with AesCbcWithIntegrity, deriving keys from a caller-given seed
 * and a single salt kept in preferences under KSPreferencesManager.SALT. encrypt creates and
 * stores that salt on first use, and decrypt will not run until the salt exists.
 * KSDefaultCryptoManager reads and creates the same preference, so changing or clearing it leaves
 * earlier ciphertexts undecryptable. Both methods return an empty string on failure instead of
 * throwing.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class CryptoManager {
    /**
     * Package-visible default seed that KSDefaultCryptoManager's one-argument methods pass in.
     */
    static final String defPassword = "DEFAULT_PASSWORD_PLACEHOLDER";

    private static final String LOG_TAG = CryptoManager.class.getSimpleName();

    public static String encrypt(String seed, String clearText) {
        String result = "";
        try {
            KSPreferencesManager preferencesManager = KSPreferencesManager.getInstance();
            String salt = preferencesManager.getPreference(KSPreferencesManager.SALT);
            if (salt.equals("")) {
                salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
                preferencesManager.savePreference(KSPreferencesManager.SALT, salt);
            }
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(seed, salt);
            Log.v(LOG_TAG, "-------------------");
            AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(clearText, keys);
            // toString gives the serialized IV, MAC and ciphertext, which the CipherTextIvMac
            // string constructor in decrypt parses back.
            result = cipherTextIvMac.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String decrypt(String seed, String cipher) {
        String salt = KSPreferencesManager.getInstance().getPreference(KSPreferencesManager.SALT);
        // Without a stored salt the keys used by encrypt cannot be rebuilt, so decrypt returns
        // empty without trying.
        if (salt.equals("")) {
            return "";
        }
        String result = "";
        try {
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(seed, salt);
            // A cipher string this constructor cannot parse throws IllegalArgumentException, which
            // is caught along with the security errors.
            AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(cipher);
            result = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);

        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

}
