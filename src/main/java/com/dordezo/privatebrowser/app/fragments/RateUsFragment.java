/*
 * Builds the screen in onCreateView and wires its three buttons. Every button ends in close, which
 * leaves through the activity's back handling, so the fragment never removes itself.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.managers.SharingManager;
import com.dordezo.privatebrowser.app.util.Constants;

/**
 * Rate-us screen: rating opens the app's store page and marks this version rated; feedback opens
 * a support mail and stops the rate-us reminders. Shown above the browser and inside
 * RateUsActivity.
 */
public class RateUsFragment extends AbstractFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.rate_us_fragment);

        findViewById(R.id.close_btn).setOnClickListener(v -> close());

        findViewById(R.id.rate_btn).setOnClickListener(v -> {
            // The rating is recorded before the store is opened, so it counts even when the
            // fragment is detached and no store page opens.
            RateUsManager.getInstance().appWasRated();
            if (getActivity() != null) {
                // The store link comes from Constants and is opened as a plain view intent.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.APP_PLAY_MARKET_URL)));
            }
            close();
        });

        findViewById(R.id.feedback_btn).setOnClickListener(v -> {
            // Feedback only turns off the reminders; it does not mark the version as rated.
            RateUsManager.disableNotifications();
            SharingManager.sendToSupport(getActivity(), getString(R.string.S_LEAVE_FEEDBACK_SUBJECT), "feedback@support.example");
            close();
        });

        return view;
    }

    /**
     * Back in the hosting activity: pops this screen above the browser, or finishes
     * RateUsActivity.
     */
    private void close() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }
}
