/*
 * Checked exception wrapping a KSResponse. Its message is copied from the response at
 * construction. A null response gives a null message, and getResponse then returns null.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

/**
 * The one checked exception of the SDK. It carries the failed response: its code tells the caller
 * what went wrong and its message is the text shown to the user.
 */
public class KSException extends Exception {

    private final KSResponse response;

    public KSException(KSResponse response) {
        super(response != null ? response.getResponseMessage() : null);
        this.response = response;
    }

    public KSResponse getResponse() {
        return response;
    }
}
