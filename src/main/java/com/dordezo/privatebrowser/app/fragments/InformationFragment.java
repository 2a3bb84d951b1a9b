/*
 * Builds the information screen: a back button, mirrored for right-to-left layouts, and a list of
 * five entries for rating, recommendations, feedback, support and an about page. The click
 * listener takes the tapped entry by position from the same list given to the adapter and compares
 * it by identity with the five item references. It then opens a store URL, another fragment, a
 * feedback message or the support help center. Each resume reports a screen view to the
 * application.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.dordezo.app.ApplicationInfoProvider;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.SettingsListItem;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.SharingManager;
import com.dordezo.privatebrowser.app.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

public class InformationFragment extends AbstractFragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.information_fragment);

        LinearLayout backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(v -> PrivateBrowserFragmentManager.getInstance().goBack());

        // Swaps in a mirrored arrow so the back icon points the right way in right-to-left
        // layouts.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            ImageView backImg = backBtn.findViewById(R.id.backImg);
            backImg.setImageResource(R.drawable.reverted_arrow);
        }


        listView = findViewById(R.id.listView);

        // The insertion order sets the on-screen order, and the click listener's positions index
        // into this same list.
        List<ListItem> listDataSource = new ArrayList<>();
        SettingsListItem rateUs = new SettingsListItem(getLayoutInflater(),  R.drawable.ic_info_rate_us, getString(R.string.S_RATE_US_TITLE), getString(R.string.S_RATE_US_SUBTITLE));
        listDataSource.add(rateUs);
        SettingsListItem recommendItem = new SettingsListItem(getLayoutInflater(),  R.drawable.ic_we_recommend, getString(R.string.S_WE_RECOMMEND), getString(R.string.S_WE_RECOMMEND_SUBTITLE));
        listDataSource.add(recommendItem);
        SettingsListItem feedback = new SettingsListItem(getLayoutInflater(), R.drawable.ic_info_feedback, getString(R.string.S_LEAVE_FEEDBACK), getString(R.string.S_LEAVE_FEEDBACK_SUBTITLE));
        listDataSource.add(feedback);
        SettingsListItem support = new SettingsListItem(getLayoutInflater(), R.drawable.ic_info_support, getString(R.string.S_CONTACT_SUPPORT), getString(R.string.S_CONTACT_SUPPORT_SUBTITLE));
        listDataSource.add(support);
        // The about title is a format string filled with the app name.
        SettingsListItem aboutUs = new SettingsListItem(getLayoutInflater(), R.drawable.ic_settings_about_us, String.format(getString(R.string.S_ABOUT_US), getString(R.string.app_name)),
                getString(R.string.S_ABOUT_PRIVATE_BROWSER_SUBTITLE));
        listDataSource.add(aboutUs);
        ListAdapter adapter = new ListAdapter(getContext(), listDataSource);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            ListItem listItem = listDataSource.get(position);
            // Entries are compared by reference, so each branch matches exactly one instance
            // created above.
            if (listItem == support) {
                // Starting the help center needs an activity; without one the tap does nothing.
                if (getActivity() != null) {
                    // Each custom field pairs a fixed field id with a value read on the device:
                    // model, OS version, app version and the default locale's display language.
                    List<CustomField> customFields = new ArrayList<>();

                    CustomField testField = new CustomField(360000361180L, ApplicationInfoProvider.deviceModel());
                    customFields.add(testField);
                    testField = new CustomField(360000369419L, ApplicationInfoProvider.OsVersion());
                    customFields.add(testField);
                    testField = new CustomField(360000361200L, ApplicationInfoProvider.appVersion());
                    customFields.add(testField);
                    testField = new CustomField(360000361220L, Locale.getDefault().getDisplayLanguage());
                    customFields.add(testField);

                    // The request configuration adds a fixed subject and tag, and it is passed to
                    // the help center for the request screen it opens.
                    final UiConfig requestConfig = RequestActivity.builder()
                            .withCustomFields(customFields)
                            .withRequestSubject("Private Browser Android")
                            .withTags("android")
                            .config();

                    HelpCenterActivity.builder()
                            .show(getActivity(), requestConfig);
                }
            } else if (listItem == rateUs) {
                // Opens the store URL with ACTION_VIEW, leaving the choice of handler to the
                // system.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Constants.APP_PLAY_MARKET_URL));
                if (getActivity() != null)
                    getActivity().startActivity(intent);
            } else if (listItem == aboutUs) {
                PrivateBrowserFragmentManager.getInstance().showAboutUsFragment();
            } else if (listItem == feedback) {
                // Sends through SharingManager with the localized feedback subject and a fixed
                // recipient.
                SharingManager.sendToSupport(getActivity(),getString(R.string.S_LEAVE_FEEDBACK_SUBJECT), "feedback@support.example");
            } else if (listItem == recommendItem) {
                PrivateBrowserFragmentManager.getInstance().showWeRecommendFragment();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen counts as a view.
        PrivateBrowserApplication.getInstance().trackScreenView(getResources().getString(R.string.information_screen));

    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }
}
