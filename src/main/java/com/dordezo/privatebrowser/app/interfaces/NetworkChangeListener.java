package com.dordezo.privatebrowser.app.interfaces;

/**
 * Receives connectivity changes: true when online, false otherwise.
 */
public interface NetworkChangeListener {
    void onNetworkChanged(boolean isOnline);
}
