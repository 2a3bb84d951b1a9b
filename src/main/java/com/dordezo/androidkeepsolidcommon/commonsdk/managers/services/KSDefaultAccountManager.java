/*
 * Sends an "accountstatus" API request with the session and parses the "account" object of the
 * answer into a KSAccountStatus. Transport failures pass through unchanged as KSException. An
 * answer that cannot be parsed becomes a KSException with code 1000.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the account status through the "accountstatus" API call, sent with the session.
 */
public class KSDefaultAccountManager implements KSAccountManager {

    private static final String LOG_TAG = KSDefaultAccountManager.class.getSimpleName();

    private final KSTransport transport;

    private final KSRequestBuilder requestBuilder;

    public KSDefaultAccountManager(KSTransport transport) {
        this.transport = transport;
        // The builder is taken once from the transport, so requests carry that transport's
        // credentials.
        this.requestBuilder = transport.getRequestBuilder();
    }

    /**
     * The answer must hold an "account" object; otherwise the call fails with code 1000.
     */
    @Override
    public KSAccountStatus getStatus() throws KSException {
        Log.v(LOG_TAG, "getStatus");

        KSRequest request = requestBuilder.buildAPIRequest("accountstatus");
        // Set explicitly, though a new request already uses the session; without the session the
        // call would go unsigned.
        request.setUseSession(true);

        // sendRequest throws for every failure, so from here on the response is a successful
        // answer.
        KSResponse response = transport.sendRequest(request);

        Log.v(LOG_TAG, "response = " + LogUtils.prepareJson(response.getResponseMessage()));

        try {
            // getJSONObject, unlike optJSONObject, throws when "account" is missing or is not an
            // object, so that case lands in the catch.
            JSONObject account = new JSONObject(response.getResponseMessage()).getJSONObject("account");
            return new KSAccountStatus(account);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            // The exception carries code 1000 with the parser's own message, not the table text
            // that getLocalizedException would give.
            throw new KSException(new KSDefaultResponse(e, 1000));
        }
    }
}
