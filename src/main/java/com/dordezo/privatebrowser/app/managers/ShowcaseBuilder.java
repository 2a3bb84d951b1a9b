/*
 * Runs a guided tour that highlights a list of views one at a time. addViews and addContent fill
 * parallel arrays, and invokeShowcases shows the showcase at one index. When that showcase has
 * fully hidden, it calls itself with the next index. After the last one it unlocks orientation and
 * notifies the listener. The screen is locked to portrait for the whole tour, so target positions
 * measured on screen stay valid.
 */
package com.dordezo.privatebrowser.app.managers;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.dordezo.privatebrowser.R;

public class ShowcaseBuilder {

    Activity activity;

    /**
     * Parallel arrays: index i pairs a view with its text, and both must be set before
     * invokeShowcases.
     */
    View[] viewsToShow;
    String[] strings;

    public ShowcaseBuilder(Activity activity) {
        this.activity = activity;
    }

    public ShowcaseBuilder addViews(View... views) {
        this.viewsToShow = views;

        return this;
    }

    public ShowcaseBuilder addContent(String... strings) {
        this.strings = strings;

        return this;
    }

    /**
     * fromPosition must be a valid index. The length check throws before anything is shown or the
     * orientation changes.
     */
    public void invokeShowcases(final int fromPosition, OnShowcaseEventCustomListener showcaseEventListener) throws IllegalStateException {
        if (viewsToShow.length != strings.length) {
            throw new IllegalStateException("Views count must be equal to string count");
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);

        builder
                .blockAllTouches()
                .setTarget(() -> {
                    int[] location = new int[2];

                    viewsToShow[fromPosition].getLocationOnScreen(location);

                    location[0] += (viewsToShow[fromPosition].getWidth() / 2);
                    location[1] += (viewsToShow[fromPosition].getHeight() / 2);

                    return new Point(location[0], location[1]);
                })
                .setContentText(strings[fromPosition])
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // Advancing in the did-hide callback means the next showcase appears only
                        // after the previous one is gone.
                        if (fromPosition != viewsToShow.length - 1) {
                            invokeShowcases(fromPosition + 1, showcaseEventListener);
                        } else {

                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                            if (showcaseEventListener != null) {
                                showcaseEventListener.onFinishAll();
                            }
                        }
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .hideOnTouchOutside()
                .build();
    }

    /**
     * Called once, after the last showcase hides and orientation is restored.
     */
    public interface OnShowcaseEventCustomListener {
        void onFinishAll();
    }
}
