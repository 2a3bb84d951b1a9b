package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.InformationFragment;
import com.dordezo.privatebrowser.app.fragments.LoginActionFragment;
import com.dordezo.privatebrowser.app.fragments.ServerListFragment;
import com.dordezo.privatebrowser.app.fragments.WeRecommendFragment;
import com.dordezo.privatebrowser.app.fragments.security.PinSecurityFragment;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.local.PinLocalSecurity;
import com.dordezo.privatebrowser.app.security.ssh.ServerConfigManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * The start from the launcher, the first screens, navigation and Back, network changes (issue 12).
 */
public class StartTest extends ShellTest {

    @Test
    public void firstLaunchShowsServerListAndLaterTheSignInChoice() throws Exception {
        PrivateBrowserActivity activity = launch();
        assertTrue(current() instanceof ServerListFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // "No server" while signed out leads to the sign-in choice, which marks the app launched.
        activity.findViewById(R.id.noServerCV).performClick();
        idle();
        assertTrue(current() instanceof LoginActionFragment);

        // The next start, in a new process, goes straight to the sign-in choice.
        resetSingletons();
        launch();
        assertTrue(current() instanceof LoginActionFragment);
    }

    @Test
    public void signedInStartShowsTheLastSessionsTabsBehindTheLock() throws Exception {
        signIn();
        assertTrue(current() instanceof BrowserFragment);
        BrowserTabsManager.getInstance().showNewTab(false, "https://news.example/today");
        idle();
        PinLocalSecurity pin = new PinLocalSecurity();
        pin.setPincode("1234");
        LocalSecurityManager.getInstance().setCurrentLocalSecurity(pin);
        waitFor("the lock to be stored", () -> pin.getBundleHash().equals(ApplicationSettingsManager.getInstance().getLocalSecurityHash()));

        // The next start, in a new process: the browser comes back with the tab, behind the lock.
        resetSingletons();
        server.pointAppAt();
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the silent sign-in", () -> AuthManager.getInstance().isAuthorized());
        idle();
        assertTrue(current() instanceof PinSecurityFragment);
        assertTrue(PrivateBrowserFragmentManager.getInstance().isLocked());
        assertTrue(PrivateBrowserFragmentManager.getInstance().isBrowserFragmentAdded());
        List<BrowserTabsManager.TabInfo> tabs = BrowserTabsManager.getInstance().getTabs();
        assertEquals(1, tabs.size());
        assertEquals("https://news.example/today", tabs.get(0).getCurrentPage().getUrl());
    }

    @Test
    public void urlHandedToTheLauncherOpensInANewTab() {
        ActivityController<PrivateBrowserActivity> controller = signIn(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")));
        BrowserTabsManager tabs = BrowserTabsManager.getInstance();
        int count = tabs.getTabs().size();
        assertEquals("https://example.org/page", tabs.getCurrentTab().getCurrentPage().getUrl());

        // Coming back to the app opens no further tab.
        controller.pause().resume();
        idle();
        assertEquals(count, tabs.getTabs().size());
    }

    @Test
    public void screensOpenAboveEachOtherAndBackClosesThemInTurn() {
        ActivityController<PrivateBrowserActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        PrivateBrowserActivity activity = controller.get();
        PrivateBrowserFragmentManager screens = PrivateBrowserFragmentManager.getInstance();

        screens.showInformationFragment();
        idle();
        // The same screen is not stacked on itself.
        screens.showInformationFragment();
        idle();
        screens.showWeRecommendFragment();
        idle();
        assertTrue(current() instanceof WeRecommendFragment);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        idle();
        assertTrue(current() instanceof InformationFragment);

        // A Back that comes after the state was saved waits for the next resume.
        controller.pause().saveInstanceState(new Bundle());
        activity.onBackPressed();
        idle();
        assertTrue(current() instanceof InformationFragment);
        controller.resume();
        idle();
        assertTrue(current() instanceof ServerListFragment);
        assertFalse(activity.isFinishing());

        // While locked no screen opens.
        screens.setLocked(true);
        screens.showWeRecommendFragment();
        idle();
        assertTrue(current() instanceof ServerListFragment);
        screens.setLocked(false);

        // Back on the first screen leaves the app.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkComingBackLoadsTheServerList() {
        ServerConfigManager.clearServerList();
        PrivateBrowserActivity activity = launch();
        waitFor("the first server list request", () -> server.count("vpnserverslist") == 1);
        idle();
        ServerListFragment serverList = (ServerListFragment) current();

        server.addServer("Paris", "fr", "127.0.0.1", 1);
        setNetwork(false);
        idle();
        assertEquals(1, server.count("vpnserverslist"));
        setNetwork(true);
        waitFor("the server list", () -> ServerConfigManager.getServerList().size() == 1);
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertSame(serverList, current());
    }

    @Test
    public void goingOfflineClosesTheTunnel() throws Exception {
        startProxy();
        server.addAccount(LOGIN, PASSWORD);
        server.givePaidPeriod(LOGIN, 30);
        signIn();
        connect();
        setNetwork(false);
        idle();
        assertFalse(KSAsyncFacade.getInstance().getConnectionManager().isConnectionActive());
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }
}
