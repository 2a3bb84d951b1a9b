/*
 * Immutable value read once from JSON; every key is required, and the getters of JSONObject throw
 * JSONException when one is missing, so an incomplete object never yields params. isSame compares
 * all four fields and never matches another ConnectionParams type.
 */
package com.dordezo.privatebrowser.app.security.networking.ssl;

import com.dordezo.privatebrowser.app.security.networking.ConnectionParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote HTTPS proxy of a server (host and port of its TLS listener) and the Basic
 * credentials it asks for. Built by ConnectionProtocol.HTTPS_PROXY from the JSON that
 * ServerConfigManager makes with the keys below.
 */
public class SSLParams implements ConnectionParams {

    private static final long serialVersionUID = 1L;

    /**
     * Key names that ServerConfigManager writes; renaming one breaks that round trip.
     */
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public SSLParams(JSONObject json) throws JSONException {
        host = json.getString(KEY_HOST);
        port = json.getInt(KEY_PORT);
        username = json.getString(KEY_USERNAME);
        password = json.getString(KEY_PASSWORD);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean isSame(ConnectionParams connectionParams) {
        // instanceof also rejects null, so isSame(null) is false.
        if (!(connectionParams instanceof SSLParams)) {
            return false;
        }
        SSLParams other = (SSLParams) connectionParams;
        // The password is part of the check, so a changed password alone makes two params differ.
        return host.equals(other.host)
                && port == other.port
                && username.equals(other.username)
                && password.equals(other.password);
    }
}
