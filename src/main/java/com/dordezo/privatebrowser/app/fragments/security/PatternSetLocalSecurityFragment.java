/*
 * A two-step state machine keyed on firstPattern: null means the first drawing is awaited, and
 * non-null means the confirmation is. onPatternDetected drives every transition, and clearData and
 * onPause reset to step one. The start and clear callbacks cancel the base class's pending clear,
 * so it cannot wipe a drawing in progress.
 */
package com.dordezo.privatebrowser.app.fragments.security;

import android.graphics.Color;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.local.PatternLocalSecurity;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Sets a pattern lock. The pattern is drawn twice, and a matching pair installs a new
 * PatternLocalSecurity; a mismatch starts over from the first drawing.
 */
public class PatternSetLocalSecurityFragment extends PatternSecurityBaseFragment implements PatternView.OnPatternListener {

    /**
     * The first drawing, kept while waiting for the confirming one; null before it.
     */
    private List<PatternView.Cell> firstPattern;

    @Override
    protected void clearData() {
        firstPattern = null;
        mPatternView.clearPattern();
        textLabel.setText(R.string.S_DRAW_PATTERN);
    }

    @Override
    protected void setupView() {
        // Stealth mode is off, so the path stays visible while it is drawn.
        mPatternView.setInStealthMode(false);
        mPatternView.setOnPatternListener(this);
        mPatternView.setRegularColor(Color.WHITE);
        textLabel.setText(R.string.S_DRAW_PATTERN);
    }

    @Override
    public void onPause() {
        // A half-set pattern is not kept across pause.
        removeClearPatternRunnable();
        clearData();
        super.onPause();
    }

    @Override
    public void onPatternStart() {
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (firstPattern == null) {
            // The first drawing is the reference; the next one must repeat it.
            firstPattern = new ArrayList<>(pattern);
            textLabel.setText(R.string.security_repeat_pattern);
            postClearPatternRunnable();
        } else if (firstPattern.equals(pattern)) {
            PatternLocalSecurity security = new PatternLocalSecurity();
            security.confirmPattern(pattern);
            // The pattern is set on the new object before it becomes current; then the state is
            // reset and the screen closes.
            LocalSecurityManager.getInstance().setCurrentLocalSecurity(security);
            firstPattern = null;
            PrivateBrowserFragmentManager.getInstance().goBack();
        } else {
            firstPattern = null;
            textLabel.setText(R.string.S_DRAW_PATTERN);
            // The wrong mode marks the failed drawing until the scheduled clear removes it.
            mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            postClearPatternRunnable();
            showSnackbar(getString(R.string.security_patterns_not_match));
        }
    }
}
