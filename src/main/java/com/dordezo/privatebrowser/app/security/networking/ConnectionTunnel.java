/*
 * Tunnel driven by ConnectionManager through setup, connect and disconnect; the manager treats any
 * negative status from setup or connect as failure.
 */
package com.dordezo.privatebrowser.app.security.networking;

public interface ConnectionTunnel {

    int STATUS_OK = 0;
    int STATUS_BIND_ERROR = -64;
    int STATUS_AUTH_ERROR = -30;
    int STATUS_KEEPALIVE_ERROR = -29;
    int STATUS_HANDSHAKE_ERROR = -31;
    int STATUS_CONNECT_ERROR = -32;
    int STATUS_UNKNOWN = -999;

    int setup();

    int connect();

    void disconnect();

    boolean isStopped();

    ConnectionParams getParams();

    String getHostname();

    int getPort();
}
