/*
 * A thin entry point that reuses UrlRotator's CA bundle setup and returns only the API URL from
 * the native lite lookup.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities.UrlRotatorResults;

public class UrlRotatorLite {
    public static String installCABundle(Context context) {
        return UrlRotator.installCABundle(context);
    }

    public static String getLiteUrl(String certFile) {
        UrlRotatorResults urlRotatorResults = UrlRotator.getLiteUrl(certFile);

        // A null native result becomes an empty string. A non-null result can still return a null
        // API URL.
        if (urlRotatorResults == null) {
            return "";
        }

        return urlRotatorResults.getApiUrl();
    }
}
