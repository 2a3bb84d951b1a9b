/*
 * Immutable value read from JSON at construction; each of the four keys must be present or the
 * constructor throws JSONException. isSame compares all four fields and is false for null or any
 * other ConnectionParams type.
 */
package com.dordezo.privatebrowser.app.security.ssh;

import com.dordezo.privatebrowser.app.security.networking.ConnectionParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of an SSH tunnel (ConnectionProtocol.SSH_TUNNEL): the server's SSH endpoint and the
 * account that logs in to it. It reads the same keys as SSLParams.
 */
public class SSHParams implements ConnectionParams {

    private static final long serialVersionUID = 1L;

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public SSHParams(JSONObject json) throws JSONException {
        // The key strings are written out here instead of reusing the SSLParams constants, so a
        // rename must touch both classes.
        host = json.getString("host");
        port = json.getInt("port");
        username = json.getString("username");
        password = json.getString("password");
    }

    @Override
    public boolean isSame(ConnectionParams connectionParams) {
        if (!(connectionParams instanceof SSHParams)) {
            return false;
        }
        SSHParams other = (SSHParams) connectionParams;
        return host.equals(other.host)
                && port == other.port
                && username.equals(other.username)
                && password.equals(other.password);
    }
}
