package com.dordezo.privatebrowser.app.interfaces;

/**
 * Callback with no arguments, signalling that a page has been updated.
 */
public interface OnPageUpdateListener {
    void onUpdate();
}
