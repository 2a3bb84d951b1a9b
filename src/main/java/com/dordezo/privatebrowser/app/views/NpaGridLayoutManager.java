/*
 * Grid layout manager whose only change is returning false from supportsPredictiveItemAnimations,
 * so RecyclerView skips the pre-layout pass that predictive animations need.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A GridLayoutManager without predictive item animations (see NpaLinearLayoutManager).
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
