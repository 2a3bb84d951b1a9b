/*
 * Converts a string to cipher text and back, both as strings.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption;

public interface EncryptionManager {
    String encrypt(String clearText);

    String decrypt(String cipher);
}
