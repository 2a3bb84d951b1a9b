package com.dordezo.privatebrowser.app.interfaces;

/**
 * Callback with no arguments, called on a long press.
 */
public interface WebViewGesture {
    void onLongPress();
}
