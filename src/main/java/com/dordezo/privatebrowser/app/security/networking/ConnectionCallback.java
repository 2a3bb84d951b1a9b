/*
 * Lifecycle events from ConnectionManager; the status arguments are negative tunnel codes.
 */
package com.dordezo.privatebrowser.app.security.networking;

public interface ConnectionCallback {

    void onConfigureFailed(int status);

    void onConnected();

    void onConnectionFailed(int status);

    void onConnectionClosed();
}
