package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Replace strings.
 */
public class StringUtils {

    /**
     * Get string by id and replace its keys with project strings.
     */
    public static String getStringById(Context context, int stringResource) {
        // A null context yields "" instead of throwing.
        if (context == null) {
            return "";
        }

        String string = context.getString(stringResource);
        return convertString(string);
    }

    /**
     * Get string by id and replace its keys with project strings.
     */
    public static String getStringById(Resources resources, int stringResource) {
        if (resources == null) {
            return "";
        }

        String string = resources.getString(stringResource);
        return convertString(string);
    }

    /**
     * Replace string if needed.
     */
    public static String convertString(String string) {
        // string must not be null, because replaceKsKeys calls contains on it.
        return replaceKsKeys(string);
    }

    /**
     * Replaces every KSStringKey found with the project string from the registered provider.
     * Presence is tested on the input, not on the partly replaced result, so key text that appears
     * only inside a replacement may be left as it is.
     */
    private static String replaceKsKeys(String string) {
        String result = string;
        KSStringKey[] keys = KSStringKey.values();
        for (KSStringKey key : keys) {
            if (string.contains(key.getKeyString())) {
                result = result.replace(key.getKeyString(),
                        KSStringProviderManager.getInstance().getStringProvider().getProjectStringByKey(key));
            }
        }
        return result;
    }
}
