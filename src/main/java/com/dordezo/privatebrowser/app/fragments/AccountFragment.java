/*
 * Shows an account menu of three entries and acts on taps. The click handler identifies the tapped
 * entry by reference against the items it created. View account and privacy policy call goBack
 * twice and then open their page in a new browser tab. Sign out starts an asynchronous logout and
 * then calls goBack twice as well. onResume reports the screen to the application's tracking.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.MenuListItem;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;

import java.util.ArrayList;

/**
 * Account fragment
 */
public class AccountFragment extends AbstractFragment {

    /** The account menu list */
    ListView list;
    /**
     * Backing list for the adapter; click positions index into it in the order the items were
     * added.
     */
    private ArrayList<ListItem> menuItems;

    @Override
    public View onCreateView(final LayoutInflater inflater, Bundle savedInstanceState) {

        View view = setContentView(R.layout.account_fragment);

        prepareToolbar(getString(R.string.S_ACCOUNT), R.id.toolbar, true);

        list = view.findViewById(R.id.accountList);

        menuItems = new ArrayList<>();
        final MenuListItem viewAcc = new MenuListItem(inflater, R.drawable.ic_account_view, getString(R.string.S_VIEW_ACCOUNT));
        menuItems.add(viewAcc);
        final MenuListItem privacyPolicy = new MenuListItem(inflater, R.drawable.ic_account_privacy_policy, getString(R.string.S_PRIVACY_POLICY));
        menuItems.add(privacyPolicy);
        final MenuListItem signOut = new MenuListItem(inflater, R.drawable.ic_account_sign_out, getString(R.string.S_SIGN_OUT));
        menuItems.add(signOut);

        final ListAdapter adapter = new ListAdapter(getContext(), menuItems);

        list.setAdapter(adapter);

        list.setOnItemClickListener((parent, view1, position, id) -> {
            // The cast holds because every added item is a MenuListItem; matching by reference
            // does not depend on the order of positions.
            MenuListItem menuItem = (MenuListItem) menuItems.get(position);

            if (menuItem == viewAcc) {
                if (AuthManager.getInstance().isAuthorized()) {
                    // Two goBack calls before the browser tab is shown, here and in the other
                    // branches.
                    PrivateBrowserFragmentManager.getInstance().goBack();
                    PrivateBrowserFragmentManager.getInstance().goBack();
                    // The autologin URL is passed both to the new tab and to showWebPage.
                    BrowserTabsManager.getInstance().showNewTab(false, AuthManager.getInstance().getUserInfo().getAutologinUrl());
                    BrowserTabsManager.getInstance().showWebPage(AuthManager.getInstance().getUserInfo().getAutologinUrl());
                } else {
                    // Unauthorized users stay on this screen and see a snackbar instead.
                    showSnackbar("Not authorized. Check later");
                }
            } else if (menuItem == privacyPolicy) {
                PrivateBrowserFragmentManager.getInstance().goBack();
                PrivateBrowserFragmentManager.getInstance().goBack();
                BrowserTabsManager.getInstance().showNewTab(false, "https://www.vendor.example/privacy-policy");
                BrowserTabsManager.getInstance().showWebPage("https://www.vendor.example/privacy-policy");
            } else if (menuItem == signOut) {
                // Both callbacks are empty, so the navigation below runs at once, without waiting
                // for or checking the logout result.
                KSAsyncFacade.getInstance().logout((AbstractActivity) getActivity(), new AsyncOperationListener<Boolean>() {
                    @Override
                    public void onCompleted(Boolean signedOut) {

                    }

                    @Override
                    public void onException(KSException coreException) {

                    }
                });
                PrivateBrowserFragmentManager.getInstance().goBack();
                PrivateBrowserFragmentManager.getInstance().goBack();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not only the first time the screen is shown.
        PrivateBrowserApplication.getInstance().trackScreenView(getResources().getString(R.string.account_screen));
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }
}
