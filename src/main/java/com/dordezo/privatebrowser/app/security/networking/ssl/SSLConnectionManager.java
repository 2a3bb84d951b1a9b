/*
 * Provides the HTTPS-proxy ConnectionManager, which builds PrivateBrowserProxyServer tunnels on
 * the fixed LOCAL_PORT. changeProxy needs currentTunnel to be set and to carry SSLParams. It
 * installs a process-wide Authenticator with those credentials and points the proxy settings at
 * the tunnel's loopback port. clearProxy undoes both steps.
 */
package com.dordezo.privatebrowser.app.security.networking.ssl;

import android.content.Context;

import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.security.networking.ConnectionManager;
import com.dordezo.privatebrowser.app.security.networking.ConnectionParams;
import com.dordezo.privatebrowser.app.security.networking.ConnectionProtocol;
import com.dordezo.privatebrowser.app.security.networking.ConnectionTunnel;
import com.dordezo.privatebrowser.app.security.networking.ProxyAuthenticator;
import com.dordezo.privatebrowser.app.security.networking.ProxySettings;

import java.net.Authenticator;

public class SSLConnectionManager extends ConnectionManager {

    /**
     * Read each time a tunnel is created, so a change affects only tunnels created afterward.
     */
    public static int LOCAL_PORT = 2160;

    public SSLConnectionManager(Context context) {
        super(context);
    }

    @Override
    public ConnectionProtocol getProtocol() {
        return ConnectionProtocol.HTTPS_PROXY;
    }

    @Override
    public ConnectionTunnel createTunnel(ConnectionParams params) {
        // Throws ClassCastException unless the params are SSLParams.
        SSLParams sslParams = (SSLParams) params;
        return new PrivateBrowserProxyServer(sslParams, LOCAL_PORT);
    }

    @Override
    public void changeProxy() {
        SSLParams params = (SSLParams) currentTunnel.getParams();
        Authenticator.setDefault(new ProxyAuthenticator(
                params.getUsername(),
                params.getPassword()
        ));

        LogUtil.i(LOG_TAG, "changeProxy " + params.getHost() + " " + params.getPort());
        // The host and port are the local tunnel, not the remote server logged above, so traffic
        // goes through PrivateBrowserProxyServer, which talks to params.getHost() itself.
        ProxySettings.setProxy(context, "127.0.0.1",
                currentTunnel.getPort(),
                params.getUsername(),
                params.getPassword());
    }

    @Override
    public void clearProxy() {
        // Any failure is only printed, so clearing never throws to its caller.
        try {
            Authenticator.setDefault(null);
            ProxySettings.resetProxy(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
