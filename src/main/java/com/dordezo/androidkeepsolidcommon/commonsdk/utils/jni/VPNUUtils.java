/*
 * Exposes four static native methods implemented in the vpnu-utils library. The first use of the
 * class loads that library, and if the library cannot be loaded, class initialization fails.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.jni;

public class VPNUUtils {

    // Loads the 'vpnu-utils' native library that implements the methods below.
    static {
        System.loadLibrary("vpnu-utils");
    }

    private static final String LOG_TAG = VPNUUtils.class.getSimpleName();

    public native static String digest_to_hex_string(String str);

    public native static String sha256_pbkdf2_password_generate(String pass, int rounds);

    public native static String sha1_hmac_raw(String secret, String data);

    public native static String getHMACSHA1String(String secret, String data);
}
