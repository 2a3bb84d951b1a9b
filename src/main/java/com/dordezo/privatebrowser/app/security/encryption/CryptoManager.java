/*
 * Encrypts and decrypts one stored credentials string with AesCbcWithIntegrity. The key comes from
 * a password built from a caller-supplied hash, the defPassword constant and the device's
 * ANDROID_ID, plus a salt kept in ApplicationSettingsManager. saveCredentials and getCredentials
 * build that password the same way, so a different hash or device gives a different key.
 * reinitCredentials re-keys by reading with the old hash and saving with the new one. The salt is
 * created on the first encrypt and reused after that, and every failure ends in an empty string.
 */
package com.dordezo.privatebrowser.app.security.encryption;

import android.content.Context;
import android.provider.Settings;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoManager {
    static final String defPassword = "Rg34@";
    private static final String AUTH_CREDENTIALS_PREF = "AUTH_CREDENTIALS_PREF";


    /**
     * Returns the library's string form of ciphertext, IV and MAC, or "" when key derivation or
     * encryption throws. The salt is stored once and then reused, so decrypt can derive the same
     * key; a new salt would make earlier ciphertext produce a different key.
     */
    private static String encrypt(String hash, String textToEncrypt) {
        String result = "";
        try {
            ApplicationSettingsManager dataManager = ApplicationSettingsManager.getInstance();
            String salt = dataManager.getSalt();
            if(salt==null || salt.equals("")){
                salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
                dataManager.setSalt(salt);
            }
            AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity.generateKeyFromPassword(hash, salt);
            result = AesCbcWithIntegrity.encrypt(textToEncrypt, key).toString();

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With no stored salt, encrypt has never run, so this returns "" without trying. A wrong hash
     * or changed ciphertext makes the library throw a GeneralSecurityException, which is caught
     * and leaves result as "".
     */
    private static String decrypt(String hash, String cypheText) {
        String salt = ApplicationSettingsManager.getInstance().getSalt();
        if(salt == null || salt.equals("")) {
            return "";
        }
        String result = "";
        try {
            AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity.generateKeyFromPassword(hash, salt);
            AesCbcWithIntegrity.CipherTextIvMac ctim = new AesCbcWithIntegrity.CipherTextIvMac(cypheText);
            result = AesCbcWithIntegrity.decryptString(ctim, key);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The read must come first, because saveCredentials overwrites the single preference that
     * holds the old ciphertext.
     */
    public static void reinitCredentials(String oldHash, String newHash, Context context) {

        String credentials = getCredentials(oldHash, context);
        // An empty result means the old hash did not decrypt them: they are kept as stored rather
        // than replaced by an empty value.
        if (!credentials.isEmpty()) {
            saveCredentials(newHash, credentials, context);
        }
    }


    /**
     * There is one preference slot, so each save replaces the previous value; if encryption fails,
     * the "" returned by encrypt is what gets stored.
     */
    public static void saveCredentials(String localSecurityHash, String credentials, Context context) {
        String cryptedCredentials = encrypt(
                localSecurityHash + defPassword + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID),
                credentials);
        KSPreferencesManager.getInstance().savePreference(AUTH_CREDENTIALS_PREF, cryptedCredentials);
    }

    /**
     * Gives back plaintext only when localSecurityHash equals the one used at save time on this
     * device; otherwise returns "".
     */
    public static String getCredentials(String localSecurityHash, Context context) {
        String cryptedCredentials = KSPreferencesManager.getInstance().getPreference(AUTH_CREDENTIALS_PREF);
        return decrypt(
                localSecurityHash + defPassword + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID),
                cryptedCredentials);

    }

    public static void clearCredentials() {
        KSPreferencesManager.getInstance().clearPreference(AUTH_CREDENTIALS_PREF);
    }

    /**
     * Hashes the platform-default-charset bytes of s and returns lowercase hex, two digits per
     * byte, so a 16-byte digest gives 32 characters; returns "" if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints as "ff"
                // instead of "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits, so byte 0x0A gives "a" and becomes "0a", which keeps every
                // byte at two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
