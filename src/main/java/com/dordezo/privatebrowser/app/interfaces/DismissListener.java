package com.dordezo.privatebrowser.app.interfaces;

/**
 * Callback with no arguments, invoked when something is dismissed.
 */
public interface DismissListener {
    void onDismiss();
}
