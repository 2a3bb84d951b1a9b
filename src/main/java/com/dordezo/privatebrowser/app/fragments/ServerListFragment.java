/*
 * Runs a screen for picking a proxy server: an optimal-server card, a "no server" card and a
 * RecyclerView of servers cached in ServerConfigManager. onCreateView wires the clicks, builds the
 * list from the cache and calls getServers, which fetches the list through KSAsyncFacade when the
 * cache is empty and rebuilds the adapter when it arrives. onViewCreated subscribes to account
 * status, network and current-server updates, and onDestroyView removes each of these
 * subscriptions. Picking a server sends logged-out users to login, logged-in users without access
 * to a purchase dialog, and all others to setupProxyConnection.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.interfaces.NetworkChangeListener;
import com.dordezo.privatebrowser.app.interfaces.OnAccountStatusUpdateListener;
import com.dordezo.privatebrowser.app.interfaces.UpdateCurrentServer;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.NetworkChangeProvider;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.recyclerview.adapters.ServerListAdapter;
import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;
import com.dordezo.privatebrowser.app.recyclerview.item.ServerItem;
import com.dordezo.privatebrowser.app.recyclerview.utils.DividerItemDecoration;
import com.dordezo.privatebrowser.app.security.ssh.ServerConfigManager;
import com.dordezo.privatebrowser.app.util.DateConverter;
import com.dordezo.privatebrowser.app.views.NpaLinearLayoutManager;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.util.ArrayList;
import java.util.List;

public class ServerListFragment extends AbstractFragment implements OnAccountStatusUpdateListener,
        NetworkChangeListener, UpdateCurrentServer, BaseOnItemClick {
    private RecyclerView mRecyclerView;
    /**
     * Backing list shared with the adapter. initAdapter clears and refills it, and onItemClick
     * indexes it by adapter position, so it must stay in step with the adapter.
     */
    private List<ServerItem> mItems = new ArrayList<>();
    private ServerListAdapter mAdapter;
    private ImageView mOptimalServerTickIV;
    private CardView mOptimalServerCV;
    private TextView mOptimalServerHeaderTV;
    private TextView serversHeaderTV;
    private PBAccountStatus accountStatus;
    /**
     * Set true once the user picks a server and reset in onCreateView. onDestroyView logs the
     * "closed" event only while it is still false.
     */
    private boolean isSelected;
    private NestedScrollView mNestedScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.server_list_fragment);

        mRecyclerView = findViewById(R.id.recyclerView);
        mOptimalServerCV = findViewById(R.id.optimalServerCV);
        mOptimalServerTickIV = mOptimalServerCV.findViewById(R.id.tickIV);

        mOptimalServerHeaderTV = findViewById(R.id.optimalServerHeaderTV);
        serversHeaderTV = findViewById(R.id.serversHeaderTV);

        mNestedScrollView = findViewById(R.id.main_scroll_layout);

        // Removing LAST_SERVER means the next list fetch in getServers finds no saved name and
        // reconnects to nothing.
        findViewById(R.id.noServerCV).setOnClickListener(v -> {
            ApplicationSettingsManager.getInstance().removeFromCurrentUsersDB("LAST_SERVER");
            PrivateBrowserApplication.getInstance()
                    .trackEvent(
                            getString(R.string.server_settings_category),
                            getString(R.string.selected_no_server_action)
                    );

            if (AuthManager.getInstance().isLoggedIn()) {
                KSAsyncFacade.getInstance().closeConnection();
                PrivateBrowserFragmentManager.getInstance().goBack();
            } else {
                PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false);
            }
        });

        DividerItemDecoration divider = new DividerItemDecoration(
                getActivity(),
                R.drawable.recycler_item_divider,
                getResources().getDimensionPixelSize(R.dimen.server_list_item_divider_margin_start),
                getResources().getDimensionPixelSize(R.dimen.server_list_item_divider_margin_end)
        );

        divider.setColor(getResources().getColor(R.color.text_black_secondary_light));
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(getActivity()));

        // When the optimal server is not available, showAuthDialog opens login for a logged-out
        // user. Only a logged-in user then gets the purchase dialog. isSelected stays false on
        // this path, so leaving counts as a close.
        mOptimalServerCV.setOnClickListener(v -> {
            if (!KSAsyncFacade.getInstance().isOptimalServerAvailable()) {
                if (!showAuthDialog(ServerConfigManager.getOptimalServer()))
                    showPurchaseDialog();
                return;
            }

            isSelected = true;
            if (AuthManager.getInstance().isLoggedIn()) {
                KSAsyncFacade.getInstance().setupProxyConnection(getActivity(), ServerConfigManager.getOptimalServer());
            } else {
                // Reached only when logged out. The return value is not needed because
                // showAuthDialog always opens login in this state.
                showAuthDialog(ServerConfigManager.getOptimalServer());
            }
        });

        // getString needs an attached fragment, so the toolbar title and back indicator are set
        // only while attached.
        if (isAdded()) {
            prepareToolbar(
                    getString(R.string.S_CHOOSE_PROTECTION_SERVER),
                    R.id.toolbar,
                    PrivateBrowserFragmentManager.getInstance().haveFragmentInBackStack()
            );
        }

        // The status snapshot must be read before updateServersLayout, which picks the header
        // texts from it.
        accountStatus = KSAsyncFacade.getInstance().getAccountStatus();
        isSelected = false;

        // This builds the list from whatever is cached, possibly nothing. If the cache is empty,
        // getServers then hides the headers while it fetches.
        updateServersLayout(true);
        getServers();
        scrollToTop();

        return view;
    }

    /**
     * Each call makes a new adapter over the refilled mItems and registers this fragment again as
     * its click handler.
     */
    private void initAdapter() {
        mItems.clear();
        for (PBServer s : ServerConfigManager.getServerList()) {
            mItems.add(new ServerItem(s));
        }

        mAdapter = new ServerListAdapter(mItems);
        mAdapter.setBaseOnItemClick(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KSAsyncFacade.getInstance().subscribe(this);
        NetworkChangeProvider.getInstance().subscribe(this);

        if (getActivity() != null)
            ((AbstractActivity) getActivity()).addUpdateCurrentServer(this);

        PrivateBrowserApplication.getInstance().trackScreenView(
                getResources().getString(R.string.server_settings_screen)
        );
    }

    @Override
    public void onDestroyView() {
        KSAsyncFacade.getInstance().unsubscribe(this);
        NetworkChangeProvider.getInstance().unsubscribe(this);

        if (getActivity() != null)
            ((AbstractActivity) getActivity()).removeUpdateCurrentServer(this);

        if (!isSelected && PrivateBrowserApplication.getInstance() != null && getActivity() != null)
            PrivateBrowserApplication.getInstance().trackEvent(
                    getActivity().getResources().getString(R.string.server_settings_category),
                    getActivity().getResources().getString(R.string.closed_action)
            );

        super.onDestroyView();
    }

    private void scrollToTop() {
        if (mNestedScrollView != null && isAdded())
            mNestedScrollView.post(() -> mNestedScrollView.smoothScrollTo(0, 0));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getServers();
        scrollToTop();
    }

    /**
     * With show true the adapter is rebuilt and the headers and optimal card are shown. With false
     * they are hidden, but the adapter is left as it is. The tick on the optimal card is set in
     * both cases.
     */
    private void updateServersLayout(boolean show) {
        if (show) {
            initAdapter();
        }
        if (mOptimalServerHeaderTV != null && serversHeaderTV != null && mOptimalServerCV != null) {
            if (show) {
                mOptimalServerHeaderTV.setVisibility(View.VISIBLE);
                serversHeaderTV.setVisibility(View.VISIBLE);
                mOptimalServerCV.setVisibility(View.VISIBLE);
                if (isAdded()) {
                    // Example: an expiry date in the past with isUseOptimal true gives the texts
                    // "available servers" and "get another servers". A null status or date, a
                    // future date, or isUseOptimal false gives "quick choice" and "available
                    // servers".
                    if (accountStatus != null && accountStatus.getExpiredDate() != null && DateConverter.isPast(accountStatus.getExpiredDate()) && accountStatus.isUseOptimal()) {
                        mOptimalServerHeaderTV.setText(getResources().getString(R.string.S_AVAILABLE_SERVERS));
                        serversHeaderTV.setText(getResources().getString(R.string.S_GET_ANOTHER_SERVERS));
                    } else {
                        mOptimalServerHeaderTV.setText(getResources().getString(R.string.S_SERVERS_QUICK_CHOICE));
                        serversHeaderTV.setText(getResources().getString(R.string.S_AVAILABLE_SERVERS));
                    }
                }
            } else {
                mOptimalServerHeaderTV.setVisibility(View.GONE);
                serversHeaderTV.setVisibility(View.GONE);
                mOptimalServerCV.setVisibility(View.GONE);
            }
            // The optimal server is the one whose region is "default"
            PBServer currentServer = KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer();
            if (currentServer != null && currentServer.getRegion().equals("default")) {
                if (mOptimalServerTickIV != null)
                    mOptimalServerTickIV.setVisibility(View.VISIBLE);
            } else if (mOptimalServerTickIV != null) {
                // INVISIBLE keeps the tick's space in the card's layout. GONE, used on tablets,
                // collapses it.
                if (ViewUnit.isTablet())
                    mOptimalServerTickIV.setVisibility(View.GONE);
                else
                    mOptimalServerTickIV.setVisibility(View.INVISIBLE);
            }
        }
    }







    /**
     * Three cases. An empty cache is fetched over the network. A filled cache whose icons are not
     * all loaded is rebuilt and the adapter notified. Otherwise the adapter is only rebuilt.
     */
    private void getServers() {
        if (ServerConfigManager.getServerList().isEmpty()) {
            updateServersLayout(false);

            ProgressDialogController.getInstance().showProgressDialog(
                    getString(R.string.S_FETCHING),
                    false
            );

            KSAsyncFacade.getInstance().getServersList(new AsyncOperationListener<List<PBServer>>() {
                @Override
                public void onCompleted(List<PBServer> servers) {
                    // The list is stored before updateWithCurrent runs, because initAdapter reads
                    // it from ServerConfigManager.
                    ServerConfigManager.setServerList(servers);

                    // The view work is posted to the UI thread, since this callback may not run on
                    // it. Hiding the dialog and reconnecting run on the callback's own thread.
                    runOnUiThread(() -> updateWithCurrent());

                    ProgressDialogController.getInstance().hideProgressDialog();

                    // Reconnect to the server the user last chose
                    String serverName = ApplicationSettingsManager.getInstance()
                            .getFromCurrentUsersDB("LAST_SERVER");

                    // Every server is checked against the saved name, so each server whose name
                    // matches gets a setupProxyConnection call. With no saved name nothing is
                    // reconnected.
                    for (PBServer server : servers) {
                        if (server.getName().equals(serverName))
                            KSAsyncFacade.getInstance().setupProxyConnection(getActivity(), server);
                    }
                }

                // The progress dialog goes and the failure is told. The list is fetched again when
                // the network comes back.
                @Override
                public void onException(KSException exception) {
                    ProgressDialogController.getInstance().hideProgressDialog();
                    runOnUiThread(() -> PrivateBrowserFragmentManager.getInstance().showSnackbar(exception.getMessage()));
                }
            });

        } else if (!ServerConfigManager.isAllServerIconsLoaded()) {
            // This branch runs when the list is cached but not every server icon has loaded.
            updateWithCurrent();
        } else {
            // The cache is complete, so the list is rebuilt from it without a fetch or a notify.
            updateServersLayout(true);
        }
    }




    /**
     * initAdapter gives a fresh adapter, and the notify is then sent to that new adapter.
     */
    private void updateWithCurrent() {
        updateServersLayout(true);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns early when detached, because the builder needs the activity. OK opens the purchase
     * screen and cancel only closes the dialog.
     */
    private void showPurchaseDialog() {
        if (getActivity() == null) return;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.S_ATTENTION)
                .content(getActivity().getResources().getString(R.string.S_BUY_SUBSCRIPTION_ALERT))
                .positiveText(getString(R.string.S_OK))
                .theme(Theme.LIGHT)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> PrivateBrowserFragmentManager.getInstance().showPurchaseFragment())
                .build()
                .show();
    }

    /**
     * Returns true only when it opened login, that is, when the user is logged out. Callers show
     * the purchase dialog on false, so only logged-in users ever see it.
     */
    private boolean showAuthDialog(PBServer server) {
        if (!AuthManager.getInstance().isLoggedIn()) {
            PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false, server);
            return true;
        }
        return false;
    }

    /**
     * This orientation overload refreshes the toolbar and scroll position only. The Configuration
     * overload above also runs getServers.
     */
    @Override
    protected void onConfigurationChanged(int newOrientation) {
        super.onConfigurationChanged(newOrientation);
        updateToolbar(
                getString(R.string.S_CHOOSE_PROTECTION_SERVER),
                PrivateBrowserFragmentManager.getInstance().haveFragmentInBackStack()
        );
        scrollToTop();
    }


    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public void onNetworkChanged(boolean isConnected) {
        // This is the retry path after a failed fetch. With a non-empty cache it only rebuilds the
        // adapter.
        if (isConnected && isAdded())
            getServers();
    }

    @Override
    public void onAccountStatusUpdated(PBAccountStatus newAccountStatus) {
        // The new status only takes effect on the header texts the next time updateServersLayout
        // runs with show true.
        this.accountStatus = newAccountStatus;
    }

    @Override
    public void UpdateCurrentServer(PBServer createdNewVpnConnectionWithNewServer) {
        // The rows are redrawn for the new current server. A fetch is started only if the cache is
        // still empty.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        if (ServerConfigManager.getServerList().isEmpty())
            getServers();
    }

    @Override
    public void onItemClick(int position) {
        // The position comes from the adapter, which was built over mItems, so it maps to the same
        // item.
        PBServer item = mItems.get(position).getItem();
        // This is the same gate as the optimal card, but it checks general server access through
        // isServersAvailable instead of the optimal-server flag.
        if (!KSAsyncFacade.getInstance().isServersAvailable()) {
            if (!showAuthDialog(item))
                showPurchaseDialog();
            return;
        }

        isSelected = true;
        if (AuthManager.getInstance().isLoggedIn()) {
            KSAsyncFacade.getInstance().setupProxyConnection(getActivity(), item);
        } else {
            PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false, item);
        }

        // The selection is logged for every click that passes the gate, whether it went to connect
        // or to login.
        PrivateBrowserApplication.getInstance()
                .trackEvent(
                        getString(R.string.server_settings_category),
                        getString(R.string.server_selected_action)
                );
    }
}
