/*
 * Callback that BaseVH calls with the tapped row's adapter position.
 */
package com.dordezo.privatebrowser.app.recyclerview.interfaces;

/**
 * Tap on a row of a BaseRecyclerViewAdapter, by adapter position.
 */
public interface BaseOnItemClick {
    void onItemClick(int position);
}
