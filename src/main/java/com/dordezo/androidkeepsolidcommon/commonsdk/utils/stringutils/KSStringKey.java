/*
 * Lists the placeholder tokens that a string provider can resolve.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

/**
 * Placeholders that SDK texts may hold; StringUtils puts the project's own string in their place.
 */
public enum KSStringKey {
    PROJECT_NAME("%PROJECT_NAME%");

    /**
     * The literal token, percent signs included, as it appears in SDK text.
     */
    private final String keyString;

    KSStringKey(String keyString) {
        this.keyString = keyString;
    }

    public String getKeyString() {
        return keyString;
    }
}
