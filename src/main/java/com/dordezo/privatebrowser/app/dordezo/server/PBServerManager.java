/*
 * Fetches the server list over the shared KSTransport and turns the JSON reply into PBServer
 * objects, kept in reply order. With a session it calls the "vpnservers" action; without one it
 * calls "vpnserverslist" and sends a fixed country_code. getServers returns only after sendRequest
 * has handed back a response, and any JSON parse failure is turned into a KSException.
 */
package com.dordezo.privatebrowser.app.dordezo.server;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.privatebrowser.Unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PBServerManager {

    public static final String ACTION_SERVERS_LIST = "vpnserverslist";
    public static final String ACTION_SERVERS_LIST_AUTH = "vpnservers";
    private final static String LOG_TAG = PBServerManager.class.getSimpleName();
    private final KSRequestBuilder requestBuilder;
    private final KSTransport transport;

    public PBServerManager(KSTransport transport) {
        this.transport = transport;
        // The builder is taken once from the transport and reused for every request.
        requestBuilder = transport.getRequestBuilder();
    }

    public List<PBServer> getServers(boolean withSession) throws KSException {
        KSRequest request;
        if (withSession) {
            request = requestBuilder.buildAPIRequest(PBServerManager.ACTION_SERVERS_LIST_AUTH);
            // The authenticated action marks the request to use the current session. The public
            // action below switches the session off and sends a fixed locale instead.
            request.setUseSession(true);
        }
        else {
            request = requestBuilder.buildAPIRequest(PBServerManager.ACTION_SERVERS_LIST);
            request.setUseSession(false);
            request.putParameterObject("country_code", "en_US");
        }

        // This call sits outside the try, so anything sendRequest throws reaches the caller
        // unchanged; only JSON failures are caught below.
        KSResponse response = transport.sendRequest(request);
        try {
            JSONObject jsonResp = new JSONObject(response.getResponseMessage());
            // A reply without a "servers" array throws JSONException, and an empty array gives an
            // empty list.
            JSONArray servers = jsonResp.getJSONArray("servers");
            List<PBServer> serverList = new ArrayList<PBServer>();
            for (int i = 0; i < servers.length(); ++i) {
                JSONObject jsonServer = servers.getJSONObject(i);
                serverList.add(new PBServer(jsonServer));
            }

            return serverList;
        }
        catch (JSONException e) {
            LogUtil.e(LOG_TAG, "Can not parse server response! " + e.getMessage());
            e.printStackTrace();
            // Parse failures are rethrown as a KSException wrapping a default response with code
            // 1000, so callers deal with a single exception type.
            throw new KSException(new KSDefaultResponse(e, 1000));
        }
    }
}
