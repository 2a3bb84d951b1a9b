package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), a remote-config
 * service that is not served. It reaches no server: fetch() gets nothing, nothing is ever
 * activated, and every key answers with the default value ("" for a string).
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * No server to ask: nothing is fetched.
     */
    public void fetch() {
    }

    /**
     * Returns whether fetched values were activated; as nothing is fetched, always false.
     */
    public boolean activateFetched() {
        return false;
    }

    /**
     * No value is ever fetched, so every key has the default.
     */
    public String getString(String key) {
        return "";
    }
}
