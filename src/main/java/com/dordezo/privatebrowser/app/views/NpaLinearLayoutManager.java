/*
 * Returning false from supportsPredictiveItemAnimations makes RecyclerView lay out without the
 * pre-layout pass. Item changes are then animated only from the final layout.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager without predictive item animations, which stumble on lists that
 * are changed in place and then notified as a whole.
 */
public class NpaLinearLayoutManager extends LinearLayoutManager {

    public NpaLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
