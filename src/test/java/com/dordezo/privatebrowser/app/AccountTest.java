/*
 * Walks the account flows end to end through the UI and the account server: sign-in with recovery,
 * form checks and refusals; registration with its form checks; sign-out and what it clears; failed
 * sign-ins; and account status and geolocation broadcasts. Each test starts at the sign-in choice
 * via launchToChoice and acts on views or on the facade. It then waits until the server's request
 * log (count, last, account) or the app's singletons reach the expected state. Server state is new
 * for every test because the base class starts a fresh server each time.
 */
package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.RegistrationFragment;
import com.dordezo.privatebrowser.app.fragments.SignInFragment;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.util.SalesBannerManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Sign-in, registration, recovery, sign-out and the account status against the account stand-in
 * (issue 3).
 */
public class AccountTest extends AccountServerTest {

    @Test
    public void signInWithEmailAndPasswordAndRecovery() {
        // The account and banner are placed on the server before launch, so they are there
        // whenever the app asks.
        server.addAccount(LOGIN, PASSWORD);
        server.setBanner(7, server.baseUrl() + "/offer");
        PrivateBrowserActivity activity = launchToChoice();
        // Row 2 of the choice list opens the sign-in form; row 3, used in the registration test,
        // opens registration.
        choose(activity, 2);
        assertTrue(current() instanceof SignInFragment);
        View decor = activity.getWindow().getDecorView();

        // Recovery needs the login; then the server is asked and the user told.
        ((EditText) activity.findViewById(R.id.loginTV)).setText("");
        // With an empty login, recovery stops on the client and asks for the login in a snackbar.
        activity.findViewById(R.id.forgotPassword).performClick();
        idle();
        assertEquals(activity.getString(R.string.S_REQUEST_LOGIN), snackbar(decor));
        ((EditText) activity.findViewById(R.id.loginTV)).setText(LOGIN);
        activity.findViewById(R.id.forgotPassword).performClick();
        String told = activity.getString(R.string.S_RECOVERY_MAIL_SENT, LOGIN);
        // The recovery reply arrives off the main thread, so the test polls until the snackbar
        // shows the message formatted with the login.
        waitFor("recovery told", () -> told.equals(snackbar(decor)));
        // Exactly one recovery mail proves that the earlier empty-login click sent nothing.
        assertEquals(1, server.account(LOGIN).recoveryMails);

        // An empty field: the code's message, nothing sent.
        signIn(activity, LOGIN, "");
        assertEquals(activity.getString(R.string.S_EMPTY_FIELDS), snackbar(decor));
        // Zero login requests proves the empty-field check runs before any network call.
        assertEquals(0, server.count("login"));

        // A wrong password: the server's refusal as a toast, still signed out.
        signIn(activity, LOGIN, "Wrong1234");
        // The refusal arrives as a toast whose text is the server's message unchanged; wait for
        // any toast, then compare.
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Incorrect login or password.", ShadowToast.getTextOfLatestToast());
        // The last login request carried the typed password, so the form sends what was entered.
        assertEquals("Wrong1234", server.last("login").params.get("password"));
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertTrue(current() instanceof SignInFragment);

        // A refusal whose text does not format with the login is shown as it came.
        server.refuseNext("login", 429, "Wait %d minutes before the next try.");
        signIn(activity, LOGIN, PASSWORD);
        waitFor("refusal", () -> "Wait %d minutes before the next try.".equals(ShadowToast.getTextOfLatestToast()));

        // The refusal was used up by the previous try, so the same credentials now succeed.
        signIn(activity, LOGIN, PASSWORD);
        waitFor("browser", () -> current() instanceof BrowserFragment);
        assertTrue(AuthManager.getInstance().isAuthorized());
        assertEquals(LOGIN, AuthManager.getInstance().getUserInfo().getUserName());
        // The login is kept as the last one used, for later starts.
        assertEquals(LOGIN, ApplicationSettingsManager.getInstance().getLastLogin());
        assertTrue(server.hasSession(LOGIN));
        // Status and push registration are requested asynchronously after sign-in; polling their
        // counts waits for them before checking which login they carried.
        waitFor("status", () -> server.count("accountstatus") > 0);
        assertEquals(LOGIN, server.last("accountstatus").login);
        waitFor("push registration", () -> server.count("push") > 0);
        assertEquals(LOGIN, server.last("push").params.get("username"));

        // The banner from the server shows the badge.
        waitFor("banner badge", () -> activity.findViewById(R.id.notificationIM).getVisibility() == View.VISIBLE);
        assertTrue(SalesBannerManager.isNewBannerExist());

        // The store is the user's own database.
        RecordAction.getInstance().addGridItem(new Record("Alice", "https://alice.example/", null, 1));
        // The database file is named getDBHash() plus ".db", so its existence after a write shows
        // the account's own store is open.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(ApplicationSettingsManager.getInstance().getDBHash() + ".db").exists());
    }

    @Test
    public void registrationChecksTheFormThenCreatesTheAccountAndSignsIn() {
        PrivateBrowserActivity activity = launchToChoice();
        // Row 3 of the choice list opens registration.
        choose(activity, 3);
        assertTrue(current() instanceof RegistrationFragment);
        View decor = activity.getWindow().getDecorView();
        ((EditText) activity.findViewById(R.id.loginTV)).setText("not-an-email");
        activity.findViewById(R.id.fabButton).performClick();
        idle();
        // A login that is not an email address is rejected on the client with a snackbar.
        assertEquals(activity.getString(R.string.S_INVALID_EMAIL), snackbar(decor));
        ((EditText) activity.findViewById(R.id.loginTV)).setText(LOGIN);
        ((EditText) activity.findViewById(R.id.passwordTV)).setText(PASSWORD);
        ((EditText) activity.findViewById(R.id.confirmPasswordTV)).setText(PASSWORD + "x");
        activity.findViewById(R.id.fabButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.S_INVALID_CONFIRMATION), snackbar(decor));

        // Without the terms box nothing is sent.
        ((EditText) activity.findViewById(R.id.confirmPasswordTV)).setText(PASSWORD);
        activity.findViewById(R.id.fabButton).performClick();
        idle();
        // Passwords now match, but with the terms box unticked the press sends nothing, as the
        // zero register count shows.
        assertEquals(0, server.count("register"));

        // An existing login is refused with the server's message.
        server.addAccount("taken@mail.example", "Other1234");
        ((EditText) activity.findViewById(R.id.loginTV)).setText("taken@mail.example");
        // performClick toggles the checkbox, so it is ticked here and stays ticked for the later
        // submit.
        activity.findViewById(R.id.register_terms_and_conditions_checkbox).performClick();
        activity.findViewById(R.id.fabButton).performClick();
        // The server refuses an existing login, and its message is shown in a snackbar while the
        // user stays signed out.
        waitFor("refusal", () -> "An account with this login already exists.".equals(snackbar(decor)));
        assertFalse(AuthManager.getInstance().isLoggedIn());

        ((EditText) activity.findViewById(R.id.loginTV)).setText(LOGIN);
        // The marketing choice travels with the registration, and the server stores it on the new
        // account.
        activity.findViewById(R.id.marketing_emails_checkbox).performClick();
        activity.findViewById(R.id.fabButton).performClick();
        waitFor("browser", () -> current() instanceof BrowserFragment);
        assertEquals(PASSWORD, server.account(LOGIN).password);
        assertTrue(server.account(LOGIN).marketingEmails);
        // The ticked terms box is sent as the parameter value "1".
        assertEquals("1", server.last("register").params.get("i_agree_terms_and_conditions"));
        assertTrue(AuthManager.getInstance().isAuthorized());
        assertEquals(LOGIN, AuthManager.getInstance().getUserInfo().getUserName());
        // After registering, the user is signed in and a toast asks them to confirm the email.
        assertEquals(activity.getString(R.string.S_NEED_CONFIRM_EMAIL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutEndsTheSessionAndClearsTheAccountsData() {
        PrivateBrowserActivity activity = launchToChoice();
        // Signs in without the form; idle lets the main thread run the follow-ups of the sign-in.
        signInDirectly(activity);
        idle();
        String session = server.last("login").params.get("session");
        // Account data that sign-out must clear: a grid record in the account's store and the
        // banner flag.
        RecordAction.getInstance().addGridItem(new Record("Alice", "https://alice.example/", null, 1));
        SalesBannerManager.setNewBannerExist(true);

        PrivateBrowserFragmentManager.getInstance().showAccountFragment();
        idle();
        ListView list = activity.findViewById(R.id.accountList);
        // Row 2 of the account list asks for sign-out through a confirmation dialog, and its
        // positive button confirms.
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() != null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Logout reaches the server asynchronously; waiting on its count makes the checks below
        // run after it.
        waitFor("logout", () -> server.count("logout") > 0);

        // Sign-out ends the server session and drops the user info, the stored credentials
        // preference and the banner flag.
        assertFalse(server.hasSession(LOGIN));
        assertEquals(LOGIN, server.last("logout").login);
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertNull(AuthManager.getInstance().getUserInfo());
        assertNull(KSPreferencesManager.getInstance().getPreference("AUTH_CREDENTIALS_PREF"));
        assertFalse(SalesBannerManager.isNewBannerExist());
        // The store is the temporary one again: the account's pages are not there.
        assertFalse(RecordAction.getInstance().listGrid().stream().anyMatch(r -> "Alice".equals(r.getTitle())));
    }

    @Test
    public void aSignInOutOfReachKeepsTheAccountAndUnreadableCredentialsAreTold() {
        PrivateBrowserActivity activity = launchToChoice();
        signInDirectly(activity);
        // A CopyOnWriteArrayList is used because onException runs on a background thread while the
        // test thread reads the list.
        List<KSException> told = new CopyOnWriteArrayList<>();
        AsyncOperationListener<KSAccountUserInfo> listener = new AsyncOperationListener<KSAccountUserInfo>() {
            @Override
            public void onCompleted(KSAccountUserInfo result) {
            }

            @Override
            public void onException(KSException exception) {
                told.add(exception);
            }
        };

        // No connection (500): the account stays for a later try.
        server.stop();
        // With the server stopped, login is reported with response code 500, and the app stays
        // logged in so the stored credentials can be tried again.
        AuthManager.getInstance().login(activity, listener);
        waitFor("no connection", () -> told.size() == 1);
        assertEquals(500, told.get(0).getResponse().getResponseCode());
        assertTrue(AuthManager.getInstance().isLoggedIn());

        // The lock that the credentials were stored under is gone: the sign-in says so.
        ApplicationSettingsManager.getInstance().setLocalBundleHash("another-lock");
        // A different local bundle hash leaves the stored credentials unreadable; login reports
        // code 302 and leaves authorizing false.
        AuthManager.getInstance().login(activity, listener);
        waitFor("unreadable credentials", () -> told.size() == 2);
        assertEquals(302, told.get(1).getResponse().getResponseCode());
        assertFalse(AuthManager.getInstance().authorizing);
    }

    @Test
    public void aListenerSubscribedWhileAStatusGoesOutLeavesNoOtherUnheard() throws Exception {
        launchToChoice();
        // Waits for the geolocation started at launch to finish, so the one triggered below is the
        // only broadcast in progress.
        waitFor("the start's location", () -> KSAsyncFacade.getInstance().getAccountStatus().getRealLocation() != null);
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch subscribed = new CountDownLatch(1);
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each listener records its name, signals inside, and then blocks until subscribed is
        // released.
        for (String name : new String[] {"first", "second"}) {
            KSAsyncFacade.getInstance().subscribe(status -> {
                heard.add(name);
                inside.countDown();
                try {
                    subscribed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Starts a status broadcast; inside.await returns once one listener is running and
        // blocked.
        KSAsyncFacade.getInstance().getGeolocation();
        inside.await();
        // A new subscription is made while the broadcast is paused inside a listener. Releasing
        // the latch lets the broadcast continue, and both original listeners must still be heard.
        KSAsyncFacade.getInstance().subscribe(status -> { });
        subscribed.countDown();
        waitFor("both listeners", () -> heard.contains("first") && heard.contains("second"));
    }

    @Test
    public void skipThenAccountStatusAndGeolocationReachTheListeners() {
        // The second argument comes back as the latitude, as the check of 52.5 below shows.
        server.setLocation(13.4, 52.5);
        PrivateBrowserActivity activity = launchToChoice();
        // Skipping sign-in goes straight to the browser with no account.
        activity.findViewById(R.id.skipAuthButton).performClick();
        idle();
        assertTrue(current() instanceof BrowserFragment);
        assertFalse(AuthManager.getInstance().isLoggedIn());

        // Geolocation at start, without a session.
        PBAccountStatus status = KSAsyncFacade.getInstance().getAccountStatus();
        waitFor("location", () -> status.getRealLocation() != null);
        assertEquals(52.5, status.getRealLocation().getLatitude(), 0);
        assertEquals("127.0.0.1", status.getRealIP());
        // No session parameter means the start's geolocation request went out without an account.
        assertNull(server.last("geolocateme").params.get("session"));

        // After sign-in the listeners hear the expiry.
        List<PBAccountStatus> heard = new ArrayList<>();
        // From here on, every status broadcast is collected.
        KSAsyncFacade.getInstance().subscribe(heard::add);
        signInDirectly(activity);
        waitFor("status", () -> !heard.isEmpty() && status.getExpiredDate() != null);
        // The expiry is the server's expiredDate written as a decimal string.
        assertEquals(Long.toString(server.account(LOGIN).expiredDate), status.getExpiredDate());
        // Without a trial, servers are reported unavailable; after giveTrial and a refresh,
        // isTrial and isServersAvailable both turn true.
        assertFalse(KSAsyncFacade.getInstance().isServersAvailable());
        assertFalse(status.isTrial());

        server.giveTrial(LOGIN, 7);
        // Clearing first means the wait below passes only on a broadcast caused by the refresh.
        heard.clear();
        KSAsyncFacade.getInstance().refreshAccountStatus();
        waitFor("trial", () -> !heard.isEmpty());
        assertTrue(status.isTrial());
        assertTrue(KSAsyncFacade.getInstance().isServersAvailable());
    }
}
