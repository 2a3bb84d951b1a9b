package com.dordezo.privatebrowser.app.interfaces;

/**
 * Callback with no arguments, asking for an update of the user interface.
 */
public interface UIUpdateProvider {
    void onUpdate();
}
