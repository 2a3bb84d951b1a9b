/*
 * Contract between the managers and the network. Managers take the builder from getRequestBuilder,
 * build requests and pass them to sendRequest or sendImageRequest. The session and the auth
 * delegate kept here are shared by every manager built on the same transport.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;

/**
 * Sends requests and keeps the session of the signed-in account. A returned response is a
 * successful answer; every failure (no connection, HTTP error, error code from the server) is
 * thrown as a KSException.
 */
public interface KSTransport {

    /**
     * Managers take their builder from here, so their requests carry the credentials this
     * transport was created with.
     */
    KSRequestBuilder getRequestBuilder();

    KSResponse sendRequest(KSRequest request) throws KSException;

    KSImageResponse sendImageRequest(KSImageRequest request) throws KSException;

    /**
     * An exception with the code and the user-readable text for it.
     */
    KSException getLocalizedException(int code);

    /**
     * Aborts every request in progress; their callers get an exception.
     */
    void cancelAllRequests();

    /**
     * Forgets the session, so later requests go without one.
     */
    void cleanSession();

    /**
     * Null removes the delegate.
     */
    void setAuthDelegate(KSAuthDelegate delegate);
}
