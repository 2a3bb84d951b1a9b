/*
 * Shows the about screen with the app version and a credits list that scrolls itself in a loop.
 * After the first layout pass, the scrollable distance is stored. onResume then posts
 * initCreditsView, which starts animateText only when that distance exceeds 60 dp, and each
 * finished cycle posts animateText again. A touch on the list stops the loop until the next pause
 * by setting animCancelled and dropping the set's listener. onPause and onDestroyView cancel the
 * set, reset the scroll and clear the flag so that a later resume can start over.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.SharingManager;
import com.dordezo.privatebrowser.app.util.PxDpMetrics;

/**
 * About screen fragment with auto-scrolling credits
 */

public class AboutUsFragment extends AbstractFragment {
    /**
     * The running credits sequence, replaced by a fresh set on each loop cycle.
     */
    private AnimatorSet set;
    /**
     * Set by a touch so that onAnimationEnd stops re-posting animateText; cleared when a new cycle
     * starts or the animation is cancelled.
     */
    private boolean animCancelled;
    /**
     * Pixels the credits can scroll: content height minus viewport height, e.g. 1400 - 900 = 500.
     */
    private int scrollDistance;
    private ScrollView scrollView;
    private View gradient;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.about_us_fragment);

        prepareToolbar(String.format(getString(R.string.S_ABOUT_US), getString(R.string.app_name)), R.id.toolbar, true);

        final TextView tvVersion = findViewById(R.id.tv_about_version);
        scrollView = findViewById(R.id.sv_about_credits);
        gradient = findViewById(R.id.v_gradient);
        // Returning false leaves the touch to the ScrollView, so the user can scroll by hand once
        // the loop stops; removing the listeners before end() and cancel() keeps them from
        // triggering a restart.
        scrollView.setOnTouchListener((v, event) -> {
            // stop the credits animation once the user touches the list
            if (set != null && !animCancelled) {
                animCancelled = true;
                set.removeAllListeners();
                set.end();
                set.cancel();
                scrollView.setAlpha(1.0f);
            }
            return false;
        });

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measured in a layout listener because heights are not known before layout; the
                // listener removes itself, so the value is taken once per created view.
                scrollDistance = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
                PxDpMetrics.convertDpToPixel(scrollDistance);
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        tvVersion.setText(getString(R.string.KS_APP_VERSION) + ": " + SharingManager.getVersionName(getContext()));

        return view;
    }

    @Override
    public void onDestroyView() {
        cancelAnimation();
        super.onDestroyView();
    }

    private void cancelAnimation() {
        if (set != null) {
            set.cancel();
        }
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }

        animCancelled = false;
    }

    private void initCreditsView() {
        // hide gradient if no scroll and don't even start the animation
        if (scrollDistance - PxDpMetrics.convertDpToPixel(60.0F) <= 0) {
            gradient.setVisibility(View.INVISIBLE);
        } else {
            gradient.setVisibility(View.VISIBLE);
            animateText();
        }
    }

    private synchronized void animateText() {
        // Keeps a second call during a playing cycle from starting an overlapping set.
        if (set != null && set.isRunning()) {
            return;
        }
        set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());

        animCancelled = false;
        // Each cycle starts from the top; scrollY is animated by property name through the
        // ScrollView's scroll setter.
        scrollView.scrollTo(0, 0);

        //scroll down
        ObjectAnimator down = ObjectAnimator.ofInt(scrollView, "scrollY", scrollDistance);
        // At 20 ms per pixel the speed stays constant whatever the length: 500 px scrolls in 10
        // seconds.
        down.setDuration(20 * (scrollDistance));

        //fade out
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(scrollView, View.ALPHA, 0);
        fadeOut.setDuration(1500);

        //scroll up
        ObjectAnimator up = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
        // Jumps back to the top while the list is fully transparent, so the reset is not seen.
        up.setDuration(1);

        //fade in
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(scrollView, View.ALPHA, 1f);
        fadeIn.setDuration(1500);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // restart the loop unless it was cancelled
                if (!animCancelled && scrollView != null) {
                    // Posted so the next cycle starts on a later pass of the UI queue, outside
                    // this set's end callback.
                    scrollView.post(() -> animateText());
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Play them in sequential order automatically one after the other
        set.playSequentially(down, fadeOut, up, fadeIn);
        if (!set.isRunning()) {
            set.start();
        }
    }

    @Override
    public void onPause() {
        cancelAnimation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the check runs on a later UI queue pass, after the layout listener has had a
        // chance to set scrollDistance.
        scrollView.post(() -> initCreditsView());
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }
}
