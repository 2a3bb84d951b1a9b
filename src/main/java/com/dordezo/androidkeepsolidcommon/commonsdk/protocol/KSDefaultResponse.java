/*
 * Immutable code and message pair, used both for answers and for the errors wrapped in
 * KSException.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;

/**
 * Plain response: a code and a message. Codes 200-299 are successful answers of the server, any
 * other code is an error.
 */
public class KSDefaultResponse implements KSResponse {

    private final int responseCode;
    private final String responseMessage;

    public KSDefaultResponse(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public KSDefaultResponse(int responseCode) {
        this(responseCode, null);
    }

    /**
     * The cause's message becomes the response message.
     */
    public KSDefaultResponse(Exception cause, int responseCode) {
        // A null cause gives a null message instead of a NullPointerException.
        this(responseCode, cause != null ? cause.getMessage() : null);
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public boolean isResultSuccessful() {
        // For example, 204 is a success while 199 and 300 are not, so client codes such as 1000
        // are never successful.
        return responseCode >= 200 && responseCode < 300;
    }

    @Override
    public String toString() {
        // Prints "303 null" when no message was given.
        return responseCode + " " + responseMessage;
    }
}
