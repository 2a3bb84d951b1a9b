/*
 * Drives the browser's settings screen: a list of rows for IP status, local security, connected
 * server, account, an optional purchase row and clearing browser data, plus a world map shown as a
 * list header on tablets or as a layout view on phones. onCreateView builds the rows once and
 * keeps each as a field, so the click handler matches rows by identity and initLists later
 * rewrites their titles and subtitles in place. The rows and map are redrawn by initMap and
 * initLists on resume, and 500 ms after an account status report or a UI update notice. The
 * fragment subscribes to both notifiers in onViewCreated and unsubscribes in onDestroyView. The
 * shared accountStatus snapshot, which may be null, feeds the IP row, the server row, the purchase
 * row and the map markers.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.firebase.iid.InstanceIdResult;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSLocationCoordinate2D;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.interfaces.OnAccountStatusUpdateListener;
import com.dordezo.privatebrowser.app.interfaces.UIUpdateProvider;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.SettingsListItem;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.SharingManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.ssh.ServerConfigManager;
import com.dordezo.privatebrowser.app.util.DateConverter;
import com.dordezo.privatebrowser.app.util.PrivateBrowserClipboardManager;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;
import com.dordezo.privatebrowser.app.views.map.MapView;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends AbstractFragment implements OnAccountStatusUpdateListener, UIUpdateProvider {

    private SettingsListItem localSecurity;
    private ListAdapter adapter;
    /**
     * Row fields are compared by reference in the click handler, so each must stay the same
     * instance that was put in the list.
     */
    private SettingsListItem realIpStatus, account, purchase, vpnServer;
    private ListView listView;
    private RelativeLayout mapRlv;
    private TextView tvAppVersion;
    /**
     * Starts as the facade's current snapshot when the fragment is constructed;
     * onAccountStatusUpdated replaces it, and every reader checks it for null.
     */
    private PBAccountStatus accountStatus = KSAsyncFacade.getInstance().getAccountStatus();
    /**
     * On tablets this points into the list header, and on phones into the fragment layout; initMap
     * does nothing while it is null.
     */
    private MapView mapView;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {

        View view = setContentView(R.layout.settings_fragment);
        listView = findViewById(R.id.listView);
        tvAppVersion = findViewById(R.id.tv_app_version);

        // On tablets the map scrolls with the rows as a header, which puts it at list position 0
        // and moves every row down by one.
        if (ViewUnit.isTablet()) {
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.map_header, null);
            mapRlv = headerView.findViewById(R.id.mapRlv);
            mapView = headerView.findViewById(R.id.mapView);
            // A tap on the header that still reaches the item listener arrives as position 0,
            // which the tablet decrement turns into -1 and the bounds check drops.
            headerView.setEnabled(false);
            headerView.setOnClickListener(null);
            listView.addHeaderView(headerView);
        } else {
            mapView = findViewById(R.id.mapView);
            mapRlv = findViewById(R.id.mapRlv);
        }

        // Map setup is posted to the map view, so bitmap decoding and init run after this method
        // returns and the view is laid out.
        initMap();
        List<ListItem> items = new ArrayList<>();

        // Starts with a fetching placeholder as its title; updateIPSettingsItem and updateMap
        // replace it with the real or virtual address once account status is known.
        realIpStatus = new SettingsListItem(getLayoutInflater(), R.drawable.ic_settings_ip, getString(R.string.S_FETCHING), getString(R.string.S_HIDE_MY_IP));
        items.add(realIpStatus);

        // Builds the subtitle from the active local security type, falling back to the not-used
        // text when none is set or the type is not one of the four handled.
        String localSecurityItemText;
        if (LocalSecurityManager.getInstance().getCurrentLocalSecurity() != null) {
            switch (LocalSecurityManager.getInstance().getCurrentLocalSecurity().getType()) {
                case PIN:
                    localSecurityItemText = getString(R.string.S_PASSCODE);
                    break;
                case PATTERN:
                    localSecurityItemText = getString(R.string.S_PATTERN);
                    break;
                case PASSWORD:
                    localSecurityItemText = getString(R.string.S_PASSWORD);
                    break;
                case FINGERPRINT:
                    localSecurityItemText = getString(R.string.S_TOUCHID_PASSWORD);
                    break;
                default:
                    localSecurityItemText = getString(R.string.S_NOT_USED);
                    break;
            }
        } else {
            localSecurityItemText = getString(R.string.S_NOT_USED);
        }

        localSecurity = new SettingsListItem(getLayoutInflater(), R.drawable.ic_settings_local_security, getContext().getString(R.string.S_LOCAL_SECURITY), localSecurityItemText);
        items.add(localSecurity);

        // Shows the current server's name, or the no-server text when the config manager has no
        // current server.
        String serverItemText = getString(R.string.S_NO_SERVER);
        if (KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer() != null) {
            serverItemText = KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer().getName();
        }
        vpnServer = new SettingsListItem(getLayoutInflater(), R.drawable.ic_settings_server, getContext().getString(R.string.S_CONNECTED_SERVER), serverItemText);
        items.add(vpnServer);

        String accountItemTitle = getString(R.string.S_NOT_LOGGED_IN);
        if (AuthManager.getInstance().getUserInfo() != null) {
            accountItemTitle = AuthManager.getInstance().getUserInfo().getUserName();
        }
        account = new SettingsListItem(getLayoutInflater(), R.drawable.ic_settings_account, getContext().getString(R.string.S_ACCOUNT), accountItemTitle);
        items.add(account);

        // Built here but not added to items; setSubscrExpirationDate inserts it into the adapter
        // or removes it depending on login state and expiry date.
        purchase = new SettingsListItem(getLayoutInflater(), R.drawable.ic_settings_purchase, getContext().getString(R.string.S_PURCHASE), "");

        SettingsListItem clearData = new SettingsListItem(getLayoutInflater(), R.drawable.ic_settings_clear_data, getContext().getString(R.string.S_CLEAR_BROWSER_DATA), null);
        items.add(clearData);

        adapter = new ListAdapter(getContext(), items);
        // Runs before the adapter is attached, so a purchase row that qualifies is already present
        // on first draw.
        setSubscrExpirationDate();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // On tablets the header shifts positions; for example, a tap on the IP row reports
            // position 1, and the decrement maps it back to index 0 in items.
            if (ViewUnit.isTablet()) {
                position--;
            }
            // Drops header taps and any position outside the rows built here.
            if (position < 0
                    || position >= items.size()) {
                return;
            }
            ListItem item = items.get(position);
            if (item == this.localSecurity) {
                PrivateBrowserFragmentManager.getInstance().showLocalSecuritySettingsFragment();
            } else if (item == this.purchase) {
                // Lifetime accounts have nothing to buy, so the row ignores taps for them.
                if (!accountStatus.isLifeTime()) {
                    PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
                }
            } else if (item == clearData) {
                showClearCacheConfirmation();
            } else if (item == realIpStatus || item == vpnServer) {
                // The IP and server rows need a user who is both logged in and authorized;
                // otherwise a dialog offers sign-in instead of opening the server list.
                if (!AuthManager.getInstance().isLoggedIn() || !AuthManager.getInstance().isAuthorized()) {
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.S_SIGN_IN_REQUIRED_TITLE)
                            .content(getActivity().getResources().getString(R.string.S_SIGN_IN_REQUIRED_MESSAGE))
                            .positiveText(getString(R.string.S_SIGN_IN_SHORT))
                            .theme(Theme.LIGHT)
                            .negativeText(getString(R.string.S_CLOSE))
                            .onPositive((dialog, which) -> {
                                PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(true);
                            })
                            .build().show();
                } else {
                    PrivateBrowserFragmentManager.getInstance().showServerListFragment(true);
                }
            } else if (item == this.account) {
                // Logged-out or unauthorized users go to login, and others go to their account
                // screen.
                if (!AuthManager.getInstance().isLoggedIn() || !AuthManager.getInstance().isAuthorized()) {
                    PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(true);
                } else {
                    PrivateBrowserFragmentManager.getInstance().showAccountFragment();
                }
            }
        });

        prepareToolbar(getString(R.string.S_SETTINGS), R.id.toolbar, true);

        return view;
    }

    private static void onCopyClick(final TextView tvInstanceID, View view1) {
        PrivateBrowserClipboardManager.copyToClipboard(view1.getContext(), tvInstanceID.getText().toString());
        BrowserToast.show(view1.getContext(), "Copied");
    }

    private static void onInstanceIdSuccess(final TextView tvInstanceID, final InstanceIdResult instanceIdResult) {
        String text = instanceIdResult.getToken() + "\n\n" + instanceIdResult.getId();
        BrowserToast.show(tvInstanceID.getContext(), "getInstanceId OnSuccess " + text);
        tvInstanceID.setText(text);
    }

    private static void onInstanceIdFailure(final TextView tvInstanceID, final Exception e) {
        e.printStackTrace();
        BrowserToast.show(tvInstanceID.getContext(), "getInstanceId OnFailure");
    }

    /**
     * Redraws the map and rows each time the fragment returns, so changes made on other screens
     * show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        initMap();
        initLists();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscriptions last exactly as long as the view does, so callbacks that touch rows and
        // the map only arrive while they exist.
        UIUpdateManager.getInstance().subscribe(this);
        KSAsyncFacade.getInstance().subscribe(this);
    }

    @Override
    public void onDestroyView() {
        UIUpdateManager.getInstance().unsubscribe(this);
        KSAsyncFacade.getInstance().unsubscribe(this);
        super.onDestroyView();
    }

    /**
     * Shows or hides the purchase row and sets its subtitle from the expiry date in accountStatus.
     */
    private void setSubscrExpirationDate() {
        // Returns early when the activity is gone, because the steps below read resources through
        // it.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized() && purchase != null && accountStatus != null && accountStatus.getExpiredDate() != null) {
            // The contains check stops a second insert on repeated calls. Insertion at count minus
            // one puts the row just before the last row, clear data; with five rows, it goes in at
            // index 4.
            if (!adapter.contains(purchase)) {
                adapter.add(purchase, adapter.getCount() - 1);
            }

            // A future expiry date shows either the lifetime text or the formatted date in the
            // normal subtitle color, and a past one shows the expired text in a fixed color.
            if (!DateConverter.isPast(accountStatus.getExpiredDate())) {
                purchase.setSubtitleColor(getActivity().getResources().getColor(R.color.black_settings_item_subtitle));
                if (accountStatus.isLifeTime()) {
                    purchase.setSubtitle(getString(R.string.S_LIFETIME));
                } else {
                    purchase.setSubtitle(String.format(getActivity().getResources().getString(R.string.S_EXPIRES_ON), DateConverter.getDateDefault(accountStatus.getExpiredDate())));
                }
            } else {
                purchase.setSubtitle(getActivity().getResources().getString(R.string.S_EXPIRED));
                purchase.setSubtitleColor(Color.parseColor("#8a0000"));
            }
        } else {
            // Logged-out, unauthorized or date-less states take the row out, so it disappears
            // after sign-out.
            if (adapter.contains(purchase)) {
                adapter.remove(purchase);
            }
        }
    }


    /**
     * Rewrites the subtitles and titles of the existing rows from the current managers and
     * accountStatus, then notifies the adapter once so the list redraws.
     */
    private void initLists() {
        // Uses the same type-to-text mapping as onCreateView, but its fallback for no security or
        // an unhandled type is the none text.
        String localSecurityItemText;
        if (LocalSecurityManager.getInstance().getCurrentLocalSecurity() != null) {
            switch (LocalSecurityManager.getInstance().getCurrentLocalSecurity().getType()) {
                case PIN:
                    localSecurityItemText = getString(R.string.S_PASSCODE);
                    break;
                case PATTERN:
                    localSecurityItemText = getString(R.string.S_PATTERN);
                    break;
                case PASSWORD:
                    localSecurityItemText = getString(R.string.S_PASSWORD);
                    break;
                case FINGERPRINT:
                    localSecurityItemText = getString(R.string.S_TOUCHID_PASSWORD);
                    break;
                default:
                    localSecurityItemText = getString(R.string.S_NONE);
                    break;
            }
        } else {
            localSecurityItemText = getString(R.string.S_NONE);
        }

        localSecurity.setSubtitle(localSecurityItemText);

        // Also updates the server row and asks the facade for a fresh account status.
        updateIPSettingsItem();

        String accountItemTitle = getString(R.string.S_NOT_LOGGED_IN);
        if (AuthManager.getInstance().getUserInfo() != null) {
            accountItemTitle = AuthManager.getInstance().getUserInfo().getUserName();
        }
        account.setSubtitle(accountItemTitle);

        // The account row's title switches between the account label and the sign-in label; its
        // subtitle is the user name or the not-logged-in text.
        if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized()) {
            account.setTitle(getString(R.string.S_ACCOUNT));
        } else {
            account.setTitle(getString(R.string.S_SIGN_IN_SHORT));
        }

        setSubscrExpirationDate();
        adapter.notifyDataSetChanged();
        // The version label may be missing from the layout, and getContext is null once the
        // fragment is detached, so both are checked before writing.
        if (tvAppVersion != null && getContext() != null)
            tvAppVersion.setText("v" + SharingManager.getVersionName(getContext()));
    }

    /**
     * Treats the VPN as on when a current server with a location exists, then writes the server
     * and IP rows from accountStatus.
     */
    public void updateIPSettingsItem() {

        PBServer currentServer = KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer();
        if (currentServer != null && currentServer.getLocation() != null) {// VPN on
            if (accountStatus != null) {
                vpnServer.setSubtitle(accountStatus.getServerRegionDescription());
                String lineBreak = "";
                // long addresses go on their own line on tablets
                if (ViewUnit.isTablet() && accountStatus != null && accountStatus.getServerIP() != null &&
                        accountStatus.getServerIP().length() > 15)
                    lineBreak = "\n";
                realIpStatus.setTitle(getString(R.string.S_VIRTUAL_IP) + ": " + lineBreak + accountStatus.getServerIP());
            }
            // The hidden subtitle is set even when accountStatus is null, while the IP title then
            // keeps its previous text.
            realIpStatus.setSubtitle(getString(R.string.S_HIDDEN));
        } else { //VPN off
            if (accountStatus != null) {
                String lineBreak = "";
                if (ViewUnit.isTablet() && accountStatus != null && accountStatus.getRealIP() != null &&
                        accountStatus.getRealIP().length() > 15)
                    lineBreak = "\n";
                realIpStatus.setTitle(getString(R.string.S_REAL_IP_IS) + " " + lineBreak + accountStatus.getRealIP());
            }
            vpnServer.setSubtitle(getString(R.string.S_NO_SERVER));
            realIpStatus.setSubtitle(getString(R.string.S_HIDE_MY_IP));
        }

        // Runs after the rows are drawn from the current snapshot and asks the facade for a newer
        // account status.
        KSAsyncFacade.getInstance().refreshAccountStatus();
    }

    /**
     * Asks for confirmation, then clears the cache, local security, browsing history and tabs.
     */
    private void showClearCacheConfirmation() {
        if (getContext() == null)
            return;
        new MaterialDialog.Builder(getContext())
                .title(R.string.S_ATTENTION)
                .content(getActivity().getResources().getString(R.string.S_CLEAR_BROWSER_DATA_CONFIRM))
                .positiveText(getString(R.string.S_OK))
                .theme(Theme.LIGHT)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    // The dialog may outlive the fragment's attachment, so the context is checked
                    // again when OK is tapped.
                    if (getContext() == null)
                        return;
                    ProgressDialogController.getInstance().showProgressDialog(getString(R.string.S_PROCESSING), false);
                    // Cache clearing reports back through the listener, and the progress dialog
                    // stays up until then.
                    ApplicationSettingsManager.getInstance().clearApplicationCache(new AsyncOperationListener<Boolean>() {
                        @Override
                        public void onCompleted(Boolean result) {
                            // Local security is cleared only after the cache clear reports its
                            // end, followed by hiding the progress dialog.
                            LocalSecurityManager.getInstance().clearLocalSecurity();
                            ProgressDialogController.getInstance().hideProgressDialog();
                            // Asks UIUpdateManager to refresh the interface; this fragment is one
                            // of its subscribers while its view exists.
                            UIUpdateManager.getInstance().updateUI();
                        }

                        @Override
                        public void onException(KSException exception) {
                            // A failed clear ends as a finished one, so the progress dialog closes.
                            onCompleted(false);
                        }
                    });
                    // History and tabs are cleared right after the cache clear starts, without
                    // waiting for its callback.
                    BrowserTabsManager.getInstance().clearBrowsingHistory();
                    BrowserTabsManager.getInstance().clearAllTabs();
                })
                .build().show();
    }

    /**
     * Initializes the map once, and later calls only refresh it. Init is attempted only while the
     * map container is visible; when it is hidden, nothing happens and the next call tries again.
     */
    private void initMap() {
        if (mapView != null) {
            if (mapView.isNeededInit()) {
                if (mapRlv.getVisibility() == View.VISIBLE) {
                    mapView.post(() -> {
                        // The posted block may run after the fragment has left its activity, so it
                        // checks attachment before using getResources and getActivity.
                        if (isAdded() && !isDetached()) {
                            Bitmap mapBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.world_map);
                            mapView.init(getActivity(), mapBitmap, new MapView.OnInitListener() {
                                @Override
                                public void onSuccess() {
                                    // The first marker update is posted rather than called, so it
                                    // runs after init has returned.
                                    post(() -> updateMap());
                                }

                                @Override
                                public void onFail() {
                                }
                            });
                        }
                    });
                }
            } else {
                updateMap();
            }
        }
    }

    /**
     * Places the VPN and user markers on the map and sets the IP row's title, but only when
     * accountStatus is present.
     */
    final void updateMap() {
        if (accountStatus != null) {
            PBServer currentServer = KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer();
            KSLocationCoordinate2D vpnCoordinate = currentServer != null ? currentServer.getLocation() : null;
            if (vpnCoordinate != null) {
                // For a current server named Optimal, the marker uses the location of the listed
                // server whose description matches the region reported in accountStatus; if
                // several match, the last one wins.
                if (KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer().getName().equals("Optimal")) {
                    for (PBServer server : ServerConfigManager.getServerList()) {
                        if (server.getDescription().equals(accountStatus.getServerRegionDescription())) {
                            vpnCoordinate = server.getLocation();
                        }
                    }
                }
                mapView.setVpnCoordinates(vpnCoordinate, accountStatus.getServerIP());
            } else {
                // With no VPN location, the map is given a null coordinate and an empty label.
                mapView.setVpnCoordinates(null, "");
            }
            String lineBreak = "";
            if (ViewUnit.isTablet()) {
                if (accountStatus != null && accountStatus.getRealIP() != null &&
                        accountStatus.getRealIP().length() > 15)
                    lineBreak = "\n";
            }
            // The title first shows the real address and is overwritten below with the virtual one
            // only when the map now holds VPN coordinates.
            realIpStatus.setTitle(getString(R.string.S_REAL_IP_IS) + " " + lineBreak + accountStatus.getRealIP());
            mapView.setUserCoordinates(accountStatus.getRealLocation(), accountStatus.getRealIP());
            if (ViewUnit.isTablet() && accountStatus.getServerIP() != null
                    && accountStatus.getServerIP().length() > 15)
                lineBreak = "\n";
            if (mapView.getVpnCoordinates() != null)
                realIpStatus.setTitle(getString(R.string.S_VIRTUAL_IP) + ": " + lineBreak + accountStatus.getServerIP());
            adapter.notifyDataSetChanged();
            mapView.onUpdate();
        }
    }

    @Override
    public void onAccountStatusUpdated(PBAccountStatus status) {
        // The new status is stored at once, and the redraw follows 500 ms later on the main
        // looper, which is needed because views may only be changed on the main thread.
        accountStatus = status;
        if (getActivity() != null && !getActivity().isFinishing())
            new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> updateDataDelayed(), 500);
    }

    /**
     * Hidden or detached fragments skip the redraw; onResume redraws once the fragment is shown
     * again.
     */
    private void updateDataDelayed() {
        if (!isHidden() && isAdded()) {
            initMap();
            initLists();
        }
    }

    @Override
    public void onUpdate() {
        // Uses the same 500 ms delayed redraw as status updates, but without the hidden check, so
        // a hidden but attached fragment is also refreshed.
        if (getActivity() != null && !getActivity().isFinishing())
            new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isAdded()) {
                    initMap();
                    initLists();
                }
            }, 500);
    }
}
