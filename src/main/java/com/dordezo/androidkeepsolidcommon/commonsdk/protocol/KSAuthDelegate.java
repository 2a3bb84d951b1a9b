/*
 * A social account's app subclasses this and registers it with KSTransport.setAuthDelegate. When a
 * session request fails with the session-invalid code, the transport calls the resolver and sends
 * the returned action and parameters as an auth request.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import java.util.HashMap;

/**
 * Supplies the authorization request of an account that does not sign in with a login and a
 * password (a social account). The transport asks it again when the server no longer accepts the
 * session.
 */
public abstract class KSAuthDelegate {

    /**
     * Blocks until the credentials are known. Returns null when they cannot be had.
     */
    public abstract KSAuthDelegate.Response resolveCustomAuthorizationWithHandler();

    /**
     * The auth action to send and its parameters.
     */
    public static class Response {

        private final String action;
        /**
         * Kept as passed. buildAuthRequest copies its entries after the common parameters, and a
         * null map adds nothing.
         */
        private final HashMap<String, String> authParams;

        public Response(String action, HashMap<String, String> authParams) {
            this.action = action;
            this.authParams = authParams;
        }

        public String getAction() {
            return action;
        }

        public HashMap<String, String> getAuthParams() {
            return authParams;
        }
    }
}
