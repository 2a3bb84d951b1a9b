/*
 * Maps each tunnel kind to the parser that builds its ConnectionParams from JSON: HTTPS_PROXY
 * yields SSLParams and SSH_TUNNEL yields SSHParams, with JSONException left to the caller.
 */
package com.dordezo.privatebrowser.app.security.networking;

import com.dordezo.privatebrowser.app.security.networking.ssl.SSLParams;
import com.dordezo.privatebrowser.app.security.ssh.SSHParams;

import org.json.JSONException;
import org.json.JSONObject;

public enum ConnectionProtocol {
    HTTPS_PROXY {
        @Override
        public ConnectionParams parseJSONToParams(JSONObject jsonObject) throws JSONException {
            return new SSLParams(jsonObject);
        }
    },
    SSH_TUNNEL {
        @Override
        public ConnectionParams parseJSONToParams(JSONObject jsonObject) throws JSONException {
            return new SSHParams(jsonObject);
        }
    };

    /**
     * Each constant overrides this, so a new constant needs its own parser.
     */
    public abstract ConnectionParams parseJSONToParams(JSONObject jsonObject) throws JSONException;
}
