package com.dordezo.privatebrowser.app.interfaces;

/**
 * Callback with no arguments for a click that hits no item.
 */
public interface OnNoItemClickListener {
    void onNoItemClick();
}
