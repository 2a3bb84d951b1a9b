/*
 * Holds one username and password and hands them out only for proxy challenges; it takes effect
 * once installed as the process-wide default Authenticator.
 */
package com.dordezo.privatebrowser.app.security.networking;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy authentication requests of the process's HTTP stack with the tunnel's
 * credentials. Requests from ordinary servers get no answer, so those credentials go to proxies
 * only.
 */
public class ProxyAuthenticator extends Authenticator {

    private final String username;
    private final String password;

    public ProxyAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Returning null declines the challenge, so the request goes on without credentials;
        // missing credentials are handled the same way.
        if (getRequestorType() != RequestorType.PROXY || username == null || password == null) {
            return null;
        }
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
