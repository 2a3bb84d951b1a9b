/*
 * Runs each Robolectric test against a local account server that is started before the test and
 * stopped after it. Setup starts the server and points the app at it before anything launches. It
 * also clears the Facebook SDK's static singletons so they rebuild with the current application.
 * The helpers launch to the sign-in choice, tap a choice row, fill and submit the sign-in form,
 * read the shown snackbar text, and sign in directly through the facade. Each helper ends with
 * idle() or waitFor(), so the main looper and background replies settle before any assertion.
 */
package com.dordezo.privatebrowser.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.privatebrowser.AppTest;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;

import accountserver.AccountServer;

/**
 * Tests against the account stand-in: it runs for each test and the app is pointed at it.
 */
public abstract class AccountServerTest extends AppTest {

    /**
     * These credentials only work once addAccount has registered them on the server;
     * signInDirectly does that first.
     */
    static final String LOGIN = "alice@mail.example";
    static final String PASSWORD = "Secret123";

    AccountServer server;

    /**
     * The server must be running and the app pointed at it before any launch, or the app's first
     * requests go elsewhere.
     */
    @Before
    public void startServer() throws Exception {
        server = AccountServer.start();
        server.pointAppAt();
        // The Facebook SDK keeps the first test's application in its statics: it starts again
        // with this test's one.
        for (String type : new String[] {"com.facebook.AccessTokenManager", "com.facebook.ProfileManager", "com.facebook.login.LoginManager"}) {
            // Each listed class holds a static field named "instance"; nulling it makes the SDK
            // create a new one on next use. A missing class or field throws here and fails the
            // test in setup.
            Field instance = Class.forName(type).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // With the initialized flag false, the SDK runs its initialization again with this test's
        // application.
        Field initialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    /**
     * Pairs with startServer, so every test gets a server with fresh accounts, sessions and
     * request counts.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Tests compare this fragment's type to learn which screen is up.
     */
    static AbstractFragment current() {
        return PrivateBrowserFragmentManager.getInstance().getCurrentFragment();
    }

    /** Starts the app as on a later start: the sign-in choice comes first. */
    PrivateBrowserActivity launchToChoice() {
        // Marking the app as already launched skips the first-start path, so the activity opens on
        // the sign-in choice list.
        ApplicationSettingsManager.getInstance().setLaunched(true);
        return launch();
    }

    /**
     * The row must already be laid out, since getChildAt returns null for a position with no child
     * view; idle then lets the chosen fragment take its place.
     */
    void choose(PrivateBrowserActivity activity, int row) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /**
     * Searches the tree depth-first and returns the first snackbar text found, or null when none
     * is shown. Children are tried from last to first, so the most recently added view, drawn on
     * top, wins.
     */
    static String snackbar(View root) {
        View text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            return ((TextView) text).getText().toString();
        }
        if (root instanceof ViewGroup) {
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                String found = snackbar(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The request this may send is answered asynchronously, so callers expecting a server reply
     * follow this with waitFor.
     */
    void signIn(PrivateBrowserActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.loginTV)).setText(login);
        ((EditText) activity.findViewById(R.id.passwordTV)).setText(password);
        activity.findViewById(R.id.fabButton).performClick();
        idle();
    }

    /** Signs in through the facade, as SignInFragment does, and waits for the answer. */
    void signInDirectly(PrivateBrowserActivity activity) {
        // Registers the credentials on the server so the login is accepted.
        server.addAccount(LOGIN, PASSWORD);
        // Both callbacks are empty: success is seen by polling AuthManager below, and a refusal
        // shows up as a waitFor timeout.
        KSAsyncFacade.getInstance().authWithLogin(LOGIN, PASSWORD, activity, new AsyncOperationListener<KSAccountUserInfo>() {
            @Override
            public void onCompleted(KSAccountUserInfo result) {
            }

            @Override
            public void onException(KSException exception) {
            }
        });
        waitFor("sign-in", () -> AuthManager.getInstance().isAuthorized());
    }
}
