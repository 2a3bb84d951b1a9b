/*
 * Extends KSFacade with three app-specific managers, all created in prepare: a server-list manager
 * built on the facade's request transport, a server-config manager and an SSL connection manager,
 * the last two built from the given Context. The getters return null until prepare has run, so
 * callers must prepare the facade before asking for any manager.
 */
package com.dordezo.privatebrowser.app.dordezo;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.KSFacade;
import com.dordezo.privatebrowser.app.dordezo.server.PBServerManager;
import com.dordezo.privatebrowser.app.security.networking.ConnectionManager;
import com.dordezo.privatebrowser.app.security.networking.ssl.SSLConnectionManager;
import com.dordezo.privatebrowser.app.security.ssh.ServerConfigManager;

public class KSExtendedFacade extends KSFacade {

    private PBServerManager serverManager;
    private ServerConfigManager paramsManager;
    private ConnectionManager connectionManager;

    @Override
    public void prepare(Context context, String clientId, String appKey, String deviceIdentity) {
        // The parent setup runs first, so getRequestTransport below is read only after the
        // parent's own preparation.
        super.prepare(context, clientId, appKey, deviceIdentity);

        serverManager = new PBServerManager(getRequestTransport());
        paramsManager = new ServerConfigManager(context);
        connectionManager = new SSLConnectionManager(context);
    }

    public PBServerManager getServerManager() {
        return serverManager;
    }
    public ServerConfigManager getServerConfigManager() {
        return paramsManager;
    }
    public ConnectionManager getConnectionManager() {return connectionManager;}
}
