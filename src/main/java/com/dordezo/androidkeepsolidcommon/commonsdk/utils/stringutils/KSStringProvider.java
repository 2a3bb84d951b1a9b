/*
 * Resolves one placeholder key to the project's replacement text.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

/**
 * Gives the project's string for a placeholder.
 */
public interface KSStringProvider {

    String getProjectStringByKey(KSStringKey key);
}
