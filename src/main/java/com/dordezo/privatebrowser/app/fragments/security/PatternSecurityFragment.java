/*
 * Unlocks the app with a drawn pattern: the pattern is handed to the current PatternLocalSecurity,
 * and the manager's access answer decides success. onResume fetches that security, so a pattern
 * drawn before it runs cannot be checked. A wrong pattern is shown in the wrong style and cleared
 * after the base class delay, and starting a new pattern cancels that pending clear. Subclasses
 * can turn on stealth mode and react to success or failure through the protected hooks, which do
 * nothing here.
 */
package com.dordezo.privatebrowser.app.fragments.security;

import android.graphics.Color;
import android.view.View;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.local.PatternLocalSecurity;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

public class PatternSecurityFragment extends PatternSecurityBaseFragment implements PatternView.OnPatternListener {

    private PatternLocalSecurity security;

    @Override
    protected void clearData() {
        mPatternView.clearPattern();
    }

    @Override
    protected void setupView() {
        mPatternView.setInStealthMode(isStealthModeEnabled());
        mPatternView.setOnPatternListener(this);
        mPatternView.setRegularColor(Color.WHITE);

        // The change account view may be absent from the layout in use, so the listener is
        // attached only when the view is found. Tapping it logs out without waiting for a result,
        // clears the lock flag and shows the login screen.
        View changeAccount = findViewById(R.id.changeAccount);
        if (changeAccount != null) {
            changeAccount.setOnClickListener(v -> {
                AuthManager.getInstance().logout((AbstractActivity) getActivity(), new AsyncOperationListener<Boolean>() {
                    @Override
                    public void onCompleted(Boolean aBoolean) {

                    }

                    @Override
                    public void onException(KSException exception) {

                    }
                });
                PrivateBrowserFragmentManager.getInstance().setLocked(false);
                PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false);
            });
        }

        textLabel.setText(getString(R.string.S_DRAW_PATTERN_TO_UNLOCK));
    }


    protected boolean isStealthModeEnabled() {
        return false;
    }

    protected void onConfirmed() {
    }

    protected void onWrongPattern() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // With no current security yet, it is first set up from the stored type.
        if (LocalSecurityManager.getInstance().getCurrentLocalSecurity() == null) {
            LocalSecurityManager.getInstance().init((AbstractActivity) getActivity());
        }

        if (LocalSecurityManager.getInstance().getCurrentLocalSecurity() instanceof PatternLocalSecurity) {
            clearData();
                // Replaces the unlock prompt set in setupView whenever the fragment resumes with
                // pattern security.
                textLabel.setText(R.string.S_DRAW_PATTERN);
                security = (PatternLocalSecurity) LocalSecurityManager.getInstance().getCurrentLocalSecurity();

        }
    }

    @Override
    public void onPause() {
        // Clearing before the pause keeps a half drawn pattern from showing when the screen comes
        // back.
        clearData();
        super.onPause();
    }

    @Override
    public void onPatternStart() {
        // A new attempt cancels any pending clear left by a wrong pattern and switches back to the
        // normal display mode.
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {

        if (isPatternCorrect(pattern)) {
            onConfirmed();
        } else {
            // For a wrong pattern, the pattern is shown in the wrong style, scheduled to clear
            // after the delay, and then passed to the subclass hook.
            textLabel.setText(R.string.S_DRAW_PATTERN_TO_UNLOCK);
            mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            postClearPatternRunnable();
            onWrongPattern();
        }
    }

    protected boolean isPatternCorrect(List<PatternView.Cell> pattern){
        // confirmPattern feeds the pattern to the security object, and getAccess reports the
        // result. The security field is null unless onResume found pattern security.
        security.confirmPattern(pattern);
        return LocalSecurityManager.getInstance().getAccess();
    }
}
