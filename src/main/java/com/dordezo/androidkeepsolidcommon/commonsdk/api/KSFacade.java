/*
 * Creates one HTTP transport on the first prepare call and builds the authorizer, purchase manager
 * and account manager on top of it. The getters hand out these shared instances, or null before
 * prepare has run. All three managers send through the same transport, so the session stored after
 * a sign-in also goes with their later requests.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.managers.services.KSDefaultPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.KSHttpTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SXDevAppInfoManager;

/**
 * Entry point of the SDK. prepare builds the transport and the managers that share it; the getters
 * return null until then.
 */
public class KSFacade {

    private static final String LOG_TAG = KSFacade.class.getSimpleName();

    /**
     * All four fields are set together on the first prepare and never replaced, so a non-null
     * transport means the managers exist too.
     */
    private KSTransport requestTransport;
    private KSAuthorizer authorizer;
    private KSPurchaseManager purchaseManager;
    private KSAccountManager accountManager;

    /**
     * @param clientId application id sent with every request
     * @param appKey application secret sent with every request
     * @param deviceIdentity identity of the client build, sent as its version
     */
    public void prepare(Context context, String clientId, String appKey, String deviceIdentity) {
        Log.v(LOG_TAG, "prepare " + clientId + " " + deviceIdentity);

        // The request builder reads the device description through these.
        KSPreferencesManager.getInstance().init(context.getApplicationContext());
        SXDevAppInfoManager.getInstance().init(context);

        // A second call keeps the transport, so the session of a signed-in account survives a
        // new activity.
        if (requestTransport != null) {
            // Later calls also drop their clientId, appKey and deviceIdentity, because the builder
            // keeps the first values. The two init calls above still run on every call.
            return;
        }

        // The builder lives only inside the transport, and getRequestBuilder reads it from there.
        requestTransport = new KSHttpTransport(new KSRequestBuilder(clientId, appKey, deviceIdentity));
        authorizer = new KSDefaultAuthorizer(requestTransport);
        purchaseManager = new KSDefaultPurchaseManager(requestTransport);
        accountManager = new KSDefaultAccountManager(requestTransport);
    }

    public KSTransport getRequestTransport() {
        return requestTransport;
    }

    public KSRequestBuilder getRequestBuilder() {
        // Null before prepare, like the other getters.
        return requestTransport != null ? requestTransport.getRequestBuilder() : null;
    }

    public KSAuthorizer getAuthorizer() {
        return authorizer;
    }

    public KSPurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public KSAccountManager getAccountManager() {
        return accountManager;
    }
}
