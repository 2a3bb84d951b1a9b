/*
 * Base class for the pattern lock screens. It picks the edit or unlock layout according to
 * editMode, binds the label and the pattern view, and then hands setup to subclasses through
 * setupView. It also owns a delayed task that wipes the drawn pattern, so a subclass can show a
 * wrong pattern briefly and have it cleared.
 */
package com.dordezo.privatebrowser.app.fragments.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityFragment;

import me.zhanghai.android.patternlock.PatternView;

public abstract class PatternSecurityBaseFragment extends LocalSecurityFragment {

    /**
     * Clears the drawn pattern when the delay posted by postClearPatternRunnable expires.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mPatternView.clearPattern();
        }
    };

    @Override
    public void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View contentView;
        if (editMode) {
            contentView= setContentView(R.layout.pl_base_pattern_activity);
            prepareToolbar(getString(R.string.S_PATTERN), R.id.toolbar, true);
        } else {
            contentView = setContentView(R.layout.pl_unlock_pattern_activity);
            TextView changeAccount = contentView.findViewById(R.id.changeAccount);
            changeAccount.setText(getResources().getString(R.string.S_CHANGE_ACCOUNT));

        }

        // Bound here in onCreateView so both views exist before onViewCreated calls setupView.
        textLabel = findViewById(R.id.labelText);
        mPatternView = findViewById(R.id.pl_pattern);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupView();
    }



    protected TextView textLabel;
    protected PatternView mPatternView;


    @Override
    protected abstract void clearData();

    protected abstract void setupView();

    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;

    /**
     * Removing first keeps at most one pending clear, so each new call restarts the 2000 ms wait
     * instead of stacking clears.
     */
    protected void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }
}
