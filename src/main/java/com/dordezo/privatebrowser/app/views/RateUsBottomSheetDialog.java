/*
 * A bottom-sheet dialog that asks the user to rate the app. Once its view exists, it records a
 * screen view and wires three tappable areas: cancel, rate and not now. Each tap records analytics
 * events and dismisses the sheet. Cancel and not now also clear a pending rate-us notification id,
 * while rate opens the rating fragment. Moving the sheet to the hidden state records a close event
 * too.
 */
package com.dordezo.privatebrowser.app.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.RateUsManager;

public class RateUsBottomSheetDialog extends BaseBottomSheetDialogFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PrivateBrowserApplication.getInstance().trackScreenView(getResources().getString(R.string.rate_us_screen));
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a container, so the layout's root params are not resolved against a
        // parent.
        return inflater.inflate(R.layout.rate_us_sheet, null);
    }

    private void initView() {
        // Guards against the case where no view was created, since every listener is attached
        // through getView.
        if (getView() == null) return;

        getView().findViewById(R.id.cancel_button).setOnClickListener(view -> {
            RateUsManager.clearNotShownYetNotificationID();
            PrivateBrowserApplication.getInstance().trackEvent(getContext().getResources().getString(R.string.rate_us_category), getContext().getResources().getString(R.string.close_action));
            dismiss();
        });
        getView().findViewById(R.id.rateUsLayout).setOnClickListener(view -> {
            // Unlike the other two buttons, rating does not clear the pending notification id.
            PrivateBrowserFragmentManager.getInstance().showRateUsFragment();
            PrivateBrowserApplication.getInstance().trackEvent(getContext().getResources().getString(R.string.rate_us_category), getContext().getResources().getString(R.string.rate_action));
            dismiss();
        });
        getView().findViewById(R.id.notNowLayout).setOnClickListener(view -> {
            RateUsManager.clearNotShownYetNotificationID();
            PrivateBrowserApplication.getInstance().trackEvent(getContext().getResources().getString(R.string.rate_us_category), getContext().getResources().getString(R.string.inform_action));
            // Not now records both an inform event and a close event, so it is also counted among
            // the closes.
            PrivateBrowserApplication.getInstance().trackEvent(getContext().getResources().getString(R.string.rate_us_category), getContext().getResources().getString(R.string.close_action));
            dismiss();
        });
    }

    @Override
    protected void onStateChanged(int newState) {
        super.onStateChanged(newState);
        // Of all sheet states, only HIDDEN records an event.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            PrivateBrowserApplication.getInstance().trackEvent(getContext().getResources().getString(R.string.rate_us_category), getContext().getResources().getString(R.string.close_action));
        }
    }
}
