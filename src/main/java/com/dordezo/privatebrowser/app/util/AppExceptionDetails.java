/*
 * Carries an app-side error code and message in the KSResponse shape, so code that handles server
 * responses can handle these errors the same way.
 */
package com.dordezo.privatebrowser.app.util;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

/**
 * An error raised by the app itself (purchases: 8001 not found, 8002 not validated, 8003 store flow
 * failed, 8004 cancelled by the user), carried in a KSException like a server error.
 */
public class AppExceptionDetails implements KSResponse {

    private final int code;
    private final String message;

    public AppExceptionDetails(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getResponseCode() {
        return code;
    }

    @Override
    public String getResponseMessage() {
        return message;
    }

    @Override
    public boolean isResultSuccessful() {
        // Always false, so every holder of this response takes the failure path whatever the code
        // is.
        return false;
    }
}
