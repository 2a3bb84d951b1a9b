/*
 * Base class for the shell tests, built on AccountServerTest's server. signIn() stores a returning
 * user's credentials before start() runs the splash screen and the browser activity, then waits
 * until the silent sign-in ends. Tests that need a working tunnel call startProxy() before signing
 * in and connect() after it. stopProxy() runs after every test and undoes that setup only when a
 * proxy was started.
 */
package com.dordezo.privatebrowser.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.activity.SplashScreenActivity;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.security.networking.ssl.SSLConnectionManager;
import com.dordezo.privatebrowser.app.security.networking.ssl.TLSSocketFactory;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import proxyserver.ProxyServer;

/**
 * The app with the account stand-in running and the settings pointed at it; a returning user who
 * signs in as the app starts, and the proxy stand-in behind a protection server.
 */
public abstract class ShellTest extends AccountServerTest {

    /**
     * Null unless startProxy ran; stopProxy uses that to skip its teardown.
     */
    protected ProxyServer proxy;

    @After
    public void stopProxy() {
        if (proxy != null) {
            // The tunnel is closed and awaited first, so no connection still uses the proxy or its
            // trust store when they go away below.
            KSAsyncFacade.getInstance().closeConnection();
            waitFor("the tunnel to close", () -> !KSAsyncFacade.getInstance().getConnectionManager().isConnectionActive());
            // Clearing the property and the trust store keeps later tests in the same JVM from
            // inheriting this test's setup.
            System.clearProperty("robolectric.bindRealServices");
            TLSSocketFactory.setTrustStore(null);
            proxy.stop();
        }
    }

    /**
     * A protection server, "Paris", with the proxy stand-in behind it; the tunnel trusts its
     * certificate and listens on a free port.
     */
    protected void startProxy() throws Exception {
        // The proxy accepts a client only when the account server confirms its credentials.
        proxy = ProxyServer.start(server::checkCredentials);
        // "Paris" is the name connect() stores as the last server, pointed at the local proxy's
        // port.
        server.addServer("Paris", "fr", "127.0.0.1", proxy.port());
        System.setProperty("robolectric.bindRealServices", "true");
        TLSSocketFactory.setTrustStore(ProxyServer.trustStore());
        // Port 0 makes the OS pick a free port. try-with-resources closes the socket, so the
        // tunnel can bind that port afterwards.
        try (ServerSocket free = new ServerSocket(0)) {
            SSLConnectionManager.LOCAL_PORT = free.getLocalPort();
        }
    }

    /**
     * The signed-in user's last server is connected again when the account status comes.
     */
    protected void connect() {
        // Needs startProxy first, because "Paris" must already exist on the account server.
        ApplicationSettingsManager.getInstance().writeToCurrentUsersDB("LAST_SERVER", "Paris");
        // The reconnection happens when the account status arrives, so the test waits until the
        // connection manager reports an active tunnel.
        KSAsyncFacade.getInstance().refreshAccountStatus();
        waitFor("the tunnel", () -> KSAsyncFacade.getInstance().getConnectionManager().isConnectionActive());
        idle();
    }

    /**
     * Starts the app from its launcher and keeps the browser activity's controller, for the
     * lifecycle steps and new intents the system would give it.
     */
    protected ActivityController<PrivateBrowserActivity> start(Intent launcherIntent) {
        // The splash screen's next started intent is the one the browser activity is built from.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcherIntent).setup().get();
        ActivityController<PrivateBrowserActivity> controller =
                Robolectric.buildActivity(PrivateBrowserActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /**
     * A user whose account was stored by an earlier sign-in starts the app: it signs in silently.
     */
    protected ActivityController<PrivateBrowserActivity> signIn(Intent launcherIntent) {
        // The account is added only once, so a second signIn() in the same test, as after a
        // restart, reuses it.
        if (server.account(LOGIN) == null) {
            server.addAccount(LOGIN, PASSWORD);
        }
        // As an earlier run stored them.
        AuthManager.getInstance().init();
        AuthManager.getInstance().setupDordeZoAuth(LOGIN, PASSWORD);
        ApplicationSettingsManager.getInstance().setDBHash(LOGIN);
        ActivityController<PrivateBrowserActivity> controller = start(launcherIntent);
        // Waits for authorization and for the authorizing flag to drop, so the sign-in has
        // finished and not merely started.
        waitFor("the silent sign-in", () -> AuthManager.getInstance().isAuthorized() && !AuthManager.getInstance().authorizing);
        idle();
        return controller;
    }

    /**
     * ACTION_MAIN is the intent a launcher uses to start the app.
     */
    protected ActivityController<PrivateBrowserActivity> signIn() {
        return signIn(new Intent(Intent.ACTION_MAIN));
    }
}
