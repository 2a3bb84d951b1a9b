/*
 * Result contract read by KSException and the managers: a numeric code, its text, and whether that
 * code counts as success.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

/**
 * Result of a request: the body text of an answer, or the error text of a failure.
 */
public interface KSResponse {

    int getResponseCode();

    String getResponseMessage();

    boolean isResultSuccessful();
}
