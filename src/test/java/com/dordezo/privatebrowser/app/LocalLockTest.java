/*
 * Drives the app under Robolectric through each local lock type, from choosing it in the security
 * settings list to proving the matching lock screen appears after leaving the app or restarting
 * it, and that only the right code clears it. Every helper reads the shared `activity` field,
 * which openBrowser, signInWithEmail and restart replace, together with the inherited `browser`
 * controller and `server`. Calls must follow the screens: openBrowser or signInWithEmail comes
 * before openSettings or openSecuritySettings, and tapRow, pin and draw work only while their
 * views are on screen. The rows are, in order, none, PIN, password, pattern and, only with
 * fingerprint hardware, fingerprint. Later tests check that a signed-in user's credentials survive
 * the lock, and that clearing browser data also drops it.
 */
package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.FingerprintLocalSecurityFragment;
import com.dordezo.privatebrowser.app.fragments.LoginActionFragment;
import com.dordezo.privatebrowser.app.fragments.PurchaseFragment;
import com.dordezo.privatebrowser.app.fragments.SecuritySettingsFragment;
import com.dordezo.privatebrowser.app.fragments.ServerListFragment;
import com.dordezo.privatebrowser.app.fragments.security.PasswordLocalSecurityFragment;
import com.dordezo.privatebrowser.app.fragments.security.PatternSecurityFragment;
import com.dordezo.privatebrowser.app.fragments.security.PinSecurityFragment;
import com.dordezo.privatebrowser.app.list.PBRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.LocalSecurity.SecurityType;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.social.AuthCredentials;
import com.dordezo.privatebrowser.app.util.DateConverter;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.map.MapView;
import com.flipboard.bottomsheet.BottomSheetLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import me.zhanghai.android.patternlock.PatternView;

/**
 * The local lock: chosen in the security settings, stored and ticked, shown when the user leaves
 * the app and on start, and opened again with the right code only.
 */
public class LocalLockTest extends AccountServerTest {

    /**
     * Replaced on every launch or restart; lambdas passed to waitFor read this field, so they
     * always see the newest activity.
     */
    private PrivateBrowserActivity activity;

    @Before
    public void dropStaticState() throws Exception {
        // The app's toast, made for an earlier test's application, and the lists' click guard,
        // whose reset an earlier test's clock never reached.
        clearStatic(BrowserToast.class, "toast");
        clearStatic(PBRecyclerViewAdapter.class, "clicked");
    }

    /**
     * Writes the default value into a static field by reflection; setAccessible lets it reach the
     * field whatever its access modifier.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target is accepted only because the field is static. A boolean field gets false,
        // because null cannot be stored into a primitive; a field of any other primitive type
        // would make set throw.
        field.set(null, field.getType() == boolean.class ? false : null);
    }

    @Test
    public void pinIsEnteredTwiceThenLocksOnLeavingAndOnStart() throws Exception {
        openBrowser();
        openSecuritySettings();
        // Four rows here because no fingerprint hardware is set up; the fingerprint test sees
        // five.
        assertEquals(4, securityList().getAdapter().getItemCount());
        // With no lock chosen, row 0 (none) carries the tick.
        assertTicked(0);
        // Row 1 opens the PIN screen; the first four digits are the entry and the next four the
        // repeat.
        tapRow(1);
        pin("1234");
        pin("1299");
        // The repeat did not match: nothing is stored and the PIN is asked for from the start.
        assertTrue(current() instanceof PinSecurityFragment);
        pin("1234");
        pin("1234");
        // The stored type is polled rather than asserted once, so the test passes no matter when
        // the store lands after the last key.
        waitFor("the lock stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PIN);
        // Lets the screen switch back to the settings list before its tick is read.
        idle();
        assertTrue(current() instanceof SecuritySettingsFragment);
        assertTicked(1);

        // Leaving the app locks it; wrong codes are refused, also three in a row when signed out.
        leaveAndReturn();
        assertTrue(current() instanceof PinSecurityFragment);
        // A pop to a screen under the lock pops nothing and ends; a pop to the top one ends too.
        PrivateBrowserFragmentManager screens = PrivateBrowserFragmentManager.getInstance();
        // Run on a separate thread with a bounded join, so that a pop that never returns fails the
        // isAlive check below instead of hanging the test; marking it daemon keeps a stuck thread
        // from holding the JVM open.
        Thread pop = new Thread(() -> screens.popBackStackToFragmentByClass(SecuritySettingsFragment.class));
        pop.setDaemon(true);
        pop.start();
        pop.join(3000);
        assertFalse(pop.isAlive());
        // The target class is the topmost screen itself, so nothing should be popped and no pop
        // may remain in progress.
        screens.popBackStackToFragmentByClass(PinSecurityFragment.class);
        assertFalse(screens.isPopBackStackInProgress());
        assertTrue(current() instanceof PinSecurityFragment);
        // Back does not dismiss the lock screen.
        activity.onBackPressed();
        idle();
        assertTrue(current() instanceof PinSecurityFragment);
        // Signed out (openBrowser skipped sign-in), three wrong codes in a row give only the
        // mismatch toast each time; the signed-in test shows the same three signing the user out.
        for (int i = 0; i < 3; i++) {
            pin("4321");
            assertEquals(activity.getString(R.string.S_PASSCODE_NOT_MATCH), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(current() instanceof PinSecurityFragment);
        // pin already idles 300 ms, so the right code has brought back the settings screen by the
        // time it returns.
        pin("1234");
        assertTrue(current() instanceof SecuritySettingsFragment);

        // A new start locks again.
        restart();
        // After a restart a signed-out user lands on the sign-in choice again, and the lock shows
        // only once that choice is skipped.
        activity.findViewById(R.id.skipAuthButton).performClick();
        idle();
        assertTrue(current() instanceof PinSecurityFragment);
        pin("1234");
        assertFalse(LocalSecurityManager.getInstance().isLocked());
    }

    @Test
    public void passwordPatternAndNoneFollowTheirRules() {
        openBrowser();
        openSecuritySettings();

        // A password needs 8 characters, an upper-case letter and a digit, typed twice alike.
        tapRow(2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText first = dialog.getCustomView().findViewById(R.id.password_first);
        EditText confirm = dialog.getCustomView().findViewById(R.id.password_confirm);
        // Each value breaks exactly one rule: "abcdefg1" has no upper-case letter, "Abcdefgh" no
        // digit, and "Abcde1" is six characters long.
        for (String wrong : new String[]{"abcdefg1", "Abcdefgh", "Abcde1"}) {
            first.setText(wrong);
            confirm.setText(wrong);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(activity.getString(R.string.S_PASSWORD_REQUIREMENTS), ShadowToast.getTextOfLatestToast());
        }
        // Both values meet the rules but differ, so only the mismatch toast appears.
        first.setText("Abcdefg1");
        confirm.setText("Abcdefg2");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.S_PASSWORD_NOT_MATCH), ShadowToast.getTextOfLatestToast());
        confirm.setText("Abcdefg1");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the password stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PASSWORD);
        idle();
        // Once a valid pair is stored, the dialog closes by itself.
        assertFalse(dialog.isShowing());
        assertTicked(2);
        leaveAndReturn();
        assertTrue(current() instanceof PasswordLocalSecurityFragment);
        MaterialDialog unlock = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText password = unlock.getCustomView().findViewById(R.id.password_field);
        // A wrong password is refused and the field is emptied for the next attempt.
        password.setText("Abcdefg2");
        unlock.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.S_INVALID_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertEquals("", password.getText().toString());
        password.setText("Abcdefg1");
        unlock.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(unlock.isShowing());
        assertTrue(current() instanceof SecuritySettingsFragment);

        // A pattern is drawn twice alike.
        tapRow(3);
        // Cells 0, 1, 2, 5 run across the top row and down to the middle right. The repeat through
        // 4 does not match, so the next two draws count as a new entry and its confirmation.
        draw(0, 1, 2, 5);
        draw(0, 1, 2, 4);
        draw(0, 1, 2, 5);
        draw(0, 1, 2, 5);
        waitFor("the pattern stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PATTERN);
        idle();
        assertTicked(3);
        leaveAndReturn();
        assertTrue(current() instanceof PatternSecurityFragment);
        // The left column, a different pattern, is refused with a toast and leaves the lock in
        // place.
        draw(0, 3, 6);
        assertEquals(activity.getString(R.string.S_WRONG_PATTERN), ShadowToast.getTextOfLatestToast());
        draw(0, 1, 2, 5);
        assertTrue(current() instanceof SecuritySettingsFragment);

        // None: nothing locks any more.
        tapRow(0);
        waitFor("no lock stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.NONE);
        idle();
        assertTicked(0);
        leaveAndReturn();
        assertTrue(current() instanceof SecuritySettingsFragment);
    }

    @Test
    public void fingerprintNeedsAnEnrolledFingerAndUnlocksWithIt() {
        // The system feature and detected hardware together make the fifth, fingerprint, row
        // appear.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        openBrowser();
        openSecuritySettings();
        assertEquals(5, securityList().getAdapter().getItemCount());
        tapRow(4);
        // The dialog is picked out by its message text among all dialogs shown, not taken as the
        // latest one. findFirst().get() throws, failing the test, if no dialog carries that
        // message.
        AlertDialog notAdded = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(android.R.id.message) != null
                && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().equals(activity.getString(R.string.FINGERPRINT_NOT_ADDED))).findFirst().get();
        notAdded.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no finger enrolled, confirming the dialog leaves none ticked and stores nothing.
        assertTicked(0);

        // With one enrolled fingerprint the same tap now stores the fingerprint lock.
        fingerprints.setDefaultFingerprints(1);
        tapRow(4);
        waitFor("the fingerprint lock stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.FINGERPRINT);
        idle();
        assertTicked(4);
        leaveAndReturn();
        assertTrue(current() instanceof FingerprintLocalSecurityFragment);
        // A failed read keeps the lock. Two seconds on the main looper gives any delayed reaction
        // time to run before the screen is checked.
        fingerprints.authenticationFails();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(current() instanceof FingerprintLocalSecurityFragment);
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(current() instanceof SecuritySettingsFragment);
    }

    @Test
    public void aLockScreenThatFindsNoCurrentSecurityTakesTheStoredOne() {
        openBrowser();
        openSecuritySettings();
        tapRow(1);
        pin("1234");
        pin("1234");
        waitFor("the PIN stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PIN);
        idle();
        // Between stop and restart the manager's current security is cleared, so the lock screen
        // can only learn the type from the stored setting.
        leaveAndReturnWithNoCurrentSecurity();
        assertTrue(current() instanceof PinSecurityFragment);
        pin("1234");
        assertTrue(current() instanceof SecuritySettingsFragment);

        tapRow(3);
        draw(0, 1, 2, 5);
        draw(0, 1, 2, 5);
        waitFor("the pattern stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PATTERN);
        idle();
        leaveAndReturnWithNoCurrentSecurity();
        assertTrue(current() instanceof PatternSecurityFragment);
        draw(0, 1, 2, 5);
        assertTrue(current() instanceof SecuritySettingsFragment);

        tapRow(2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.password_first)).setText("Abcdefg1");
        ((EditText) dialog.getCustomView().findViewById(R.id.password_confirm)).setText("Abcdefg1");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the password stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PASSWORD);
        idle();
        leaveAndReturnWithNoCurrentSecurity();
        // The password lock appears as a dialog rather than a full screen, so the dialog is
        // checked instead of current().
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog unlock = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(unlock.isShowing());
        ((EditText) unlock.getCustomView().findViewById(R.id.password_field)).setText("Abcdefg1");
        unlock.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(current() instanceof SecuritySettingsFragment);
    }

    @Test
    public void aFingerprintLockOnAnOlderDeviceWithoutSamsungPassStaysShown() {
        // An older device whose fingerprint lock was set while it had Samsung Pass.
        openBrowser();
        // The type is written straight to settings, and init makes the manager take it up without
        // going through the settings list.
        ApplicationSettingsManager.getInstance().setLocalSecurity(SecurityType.FINGERPRINT);
        LocalSecurityManager.getInstance().init(activity);
        int sdk = Build.VERSION.SDK_INT;
        // LOLLIPOP_MR1 (API 22) is older than the FingerprintManager API. SDK_INT is a JVM-wide
        // static, so the finally block restores it to keep later tests unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            leaveAndReturn();
            assertTrue(current() instanceof FingerprintLocalSecurityFragment);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aSignedInUsersLockKeepsTheCredentialsAndThreeWrongCodesSignOut() throws Exception {
        signInWithEmail();
        // The stored credential string before a lock exists, kept for comparison once the lock is
        // set.
        String saved = KSPreferencesManager.getInstance().getPreference("AUTH_CREDENTIALS_PREF");
        openSecuritySettings();
        tapRow(1);
        pin("1234");
        pin("1234");
        waitFor("the lock stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PIN);
        // The saved credentials are encrypted again under the new lock, and stay readable.
        assertNotEquals(saved, KSPreferencesManager.getInstance().getPreference("AUTH_CREDENTIALS_PREF"));
        AuthCredentials credentials = AuthManager.getInstance().getAuthCredentials();
        assertEquals(LOGIN, credentials.getLogin());
        assertEquals(PASSWORD, credentials.getPassword());

        // On the next start the app is locked while it signs in again with them.
        restart();
        // The lock is already on screen while the app signs in again in the background with the
        // saved credentials.
        assertTrue(current() instanceof PinSecurityFragment);
        waitFor("signed in again", () -> AuthManager.getInstance().isAuthorized());
        // The password the server received is the original one, which shows the credentials were
        // read back correctly under the lock.
        assertEquals(PASSWORD, server.last("login").params.get("password"));

        // "Change account" on the lock screen signs out to the sign-in choice.
        activity.findViewById(R.id.changeAccount).performClick();
        idle();
        assertTrue(current() instanceof LoginActionFragment);
        assertFalse(AuthManager.getInstance().isAuthorized());

        // Signed in again, the user's lock comes back on the next start, and three wrong codes
        // sign the user out.
        signInDirectly(activity);
        // The restart waits for this sign-in to finish so that it does not tear the app down
        // mid-request.
        waitFor("the sign-in ended", () -> !AuthManager.getInstance().authorizing);
        restart();
        assertTrue(current() instanceof PinSecurityFragment);
        waitFor("signed in again", () -> AuthManager.getInstance().isAuthorized());
        for (int i = 0; i < 3; i++) {
            pin("4321");
        }
        assertFalse(AuthManager.getInstance().isAuthorized());
        assertTrue(current() instanceof LoginActionFragment);
        // Two logouts in all: one from "Change account" and one from the three wrong codes.
        waitFor("signed out at the server", () -> server.count("logout") == 2);
    }

    @Test
    public void settingsShowTheAccountServerAndSubscriptionAndClearBrowserData() throws Exception {
        openBrowser();
        openSettings();
        ListView settings = activity.findViewById(R.id.listView);
        waitFor("the real address", () -> row(settings, 0).equals(activity.getString(R.string.S_REAL_IP_IS) + " 127.0.0.1|" + activity.getString(R.string.S_HIDE_MY_IP)));
        // The map pins the place the account server locates the device at.
        MapView map = activity.findViewById(R.id.mapView);
        // Each poll advances the main looper 100 ms, because the coordinates arrive through posted
        // work that would not run otherwise.
        waitFor("the map", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return map.getUserCoordinates() != null;
        });
        // The latitude the server reports for the device, compared within 0.001.
        assertEquals(48.86, map.getUserCoordinates().getLatitude(), 0.001);
        // No server is connected, so there is no second pin.
        assertNull(map.getVpnCoordinates());
        assertEquals(activity.getString(R.string.S_CONNECTED_SERVER) + "|" + activity.getString(R.string.S_NO_SERVER), row(settings, 2));
        assertEquals(activity.getString(R.string.S_SIGN_IN_SHORT) + "|" + activity.getString(R.string.S_NOT_LOGGED_IN), row(settings, 3));
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.tv_app_version)).getText());
        // Servers need an account.
        settings.performItemClick(null, 2, 2);
        idle();
        MaterialDialog signIn = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.S_SIGN_IN_REQUIRED_TITLE), signIn.getTitleView().getText().toString());
        signIn.dismiss();

        // Signed in from the account row, with a paid period: the account and its subscription,
        // which leads to the purchase screen, and the server list.
        server.addAccount(LOGIN, PASSWORD);
        // A paid period makes the settings list gain a subscription row, checked below.
        server.givePaidPeriod(LOGIN, 30);
        settings.performItemClick(null, 3, 3);
        idle();
        assertTrue(current() instanceof LoginActionFragment);
        // The same sign-in choice signInWithEmail uses.
        choose(activity, 2);
        signIn(activity, LOGIN, PASSWORD);
        waitFor("browser", () -> current() instanceof BrowserFragment && !AuthManager.getInstance().authorizing);
        openSettings();
        ListView signedIn = activity.findViewById(R.id.listView);
        // expiredDate is held in seconds, so it is multiplied by 1000 to give DateConverter
        // milliseconds.
        String expiry = activity.getString(R.string.S_EXPIRES_ON, DateConverter.getDateDefault(server.account(LOGIN).expiredDate * 1000));
        // The screen takes the account status half a second after it comes.
        waitFor("the subscription", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The list grows to six rows once the status is applied, with the subscription at
            // position 4.
            return signedIn.getAdapter().getCount() == 6 && row(signedIn, 4).equals(activity.getString(R.string.S_PURCHASE) + "|" + expiry);
        });
        assertEquals(activity.getString(R.string.S_ACCOUNT) + "|" + LOGIN, row(signedIn, 3));
        signedIn.performItemClick(null, 4, 4);
        idle();
        assertTrue(current() instanceof PurchaseFragment);
        activity.onBackPressed();
        idle();
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        idle();
        assertTrue(current() instanceof ServerListFragment);
        activity.onBackPressed();
        idle();

        // Clearing the browser data wipes history, cookies, the cache and the lock.
        RecordAction.getInstance().addHistory(new Record("Old", "https://old.example/", null, 1000));
        CookieManager.getInstance().setCookie("https://old.example/", "id=1");
        File cached = new File(activity.getCacheDir(), "page.bin");
        Files.write(cached.toPath(), new byte[]{1});
        openSecuritySettings();
        // A PIN is set too, so the clear can be shown to remove the lock as well.
        tapRow(1);
        pin("1234");
        pin("1234");
        waitFor("the lock stored", () -> ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.PIN);
        idle();
        activity.onBackPressed();
        idle();
        ListView again = activity.findViewById(R.id.listView);
        // Clearing browser data is the last row of the settings list.
        again.performItemClick(null, again.getAdapter().getCount() - 1, again.getAdapter().getCount() - 1);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the data cleared", () -> !cached.exists() && ApplicationSettingsManager.getInstance().getLocalSecurityType() == SecurityType.NONE);
        assertTrue(RecordAction.getInstance().listHistory(0, RecordAction.LIMIT).isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://old.example/"));
        leaveAndReturn();
        // With the lock gone, returning to the app shows no PIN screen.
        assertFalse(current() instanceof PinSecurityFragment);
    }

    /**
     * Signs in with the seeded account through the email choice, then waits until the browser is
     * shown and the sign-in has ended.
     */
    private void signInWithEmail() {
        server.addAccount(LOGIN, PASSWORD);
        ApplicationSettingsManager.getInstance().setTipsShown(true);
        activity = launchToChoice();
        choose(activity, 2);
        signIn(activity, LOGIN, PASSWORD);
        waitFor("browser", () -> current() instanceof BrowserFragment && !AuthManager.getInstance().authorizing);
    }

    /**
     * The app is closed and started again in a new process.
     */
    private void restart() throws Exception {
        // The old activity is destroyed, and its pending main-looper tasks are drained, before the
        // singletons are reset, so leftover work cannot reach the fresh state. pointAppAt then
        // aims the new instances at the test server before the launch.
        browser.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        resetSingletons();
        server.pointAppAt();
        activity = launch();
    }

    /**
     * A later start of the app, signed out: the sign-in choice is skipped.
     */
    private void openBrowser() {
        // With the tips marked as seen, the launch goes straight to the sign-in choice.
        ApplicationSettingsManager.getInstance().setTipsShown(true);
        activity = launchToChoice();
        activity.findViewById(R.id.skipAuthButton).performClick();
        idle();
    }

    private void openSettings() {
        // The menu button opens a bottom sheet whose list is searched by title rather than by a
        // fixed index. If no row matches, nothing is clicked, and the next step fails.
        activity.findViewById(R.id.menuBtn).performClick();
        idle();
        ListView menu = ((BottomSheetLayout) activity.findViewById(R.id.browser_fragment_layout)).getSheetView().findViewById(R.id.browserMenuList);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (row(menu, i).equals(activity.getString(R.string.S_SETTINGS))) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
    }

    /**
     * "title|subtitle" of a row of a menu or settings list.
     */
    private static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call. The subtitle is
        // added only if the row has one and it is visible, giving for example "Sign in|Not logged
        // in".
        View row = list.getAdapter().getView(position, null, list);
        TextView subtitle = row.findViewById(R.id.subTitleView);
        return ((TextView) row.findViewById(R.id.titleView)).getText()
                + (subtitle != null && subtitle.getVisibility() == View.VISIBLE ? "|" + subtitle.getText() : "");
    }

    private void leaveAndReturn() {
        // Goes through the full leave-and-return sequence without destroying the activity.
        browser.pause().stop().restart().start().resume();
        idle();
    }

    /**
     * The app is left and comes back while the security manager holds no current security.
     */
    private void leaveAndReturnWithNoCurrentSecurity() {
        browser.pause().stop();
        LocalSecurityManager.getInstance().clearLocalSecurity();
        browser.restart().start().resume();
        idle();
    }

    private void openSecuritySettings() {
        openSettings();
        ListView settings = activity.findViewById(R.id.listView);
        // Row 1 of the settings list opens the security settings.
        settings.performItemClick(null, 1, 1);
        idle();
    }

    private RecyclerView securityList() {
        RecyclerView list = activity.findViewById(R.id.listView);
        // The list is measured and laid out by hand because, without a layout pass,
        // findViewHolderForAdapterPosition finds no holders. measure(0, 0) passes an UNSPECIFIED
        // spec, and 1000 by 2000 leaves room for all rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private View securityRow(int position) {
        // Returns null, and so throws here, for a row that is not laid out.
        return securityList().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The lists take one tap in 500 ms.
     */
    private void tapRow(int position) {
        // Moving the clock 500 ms first lets the adapter's click guard reset, so this tap is not
        // dropped as a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        securityRow(position).performClick();
        idle();
    }

    private void assertTicked(int position) {
        // Exactly one row, the given one, may show its tick.
        for (int i = 0; i < securityList().getAdapter().getItemCount(); i++) {
            assertEquals(i == position, securityRow(i).findViewById(R.id.tick).getVisibility() == View.VISIBLE);
        }
    }

    private void pin(String digits) {
        // Indexed by digit value, so digit - '0' maps '7' to numpad_7; any non-digit character
        // would fall outside the array.
        int[] keys = {R.id.numpad_0, R.id.numpad_1, R.id.numpad_2, R.id.numpad_3, R.id.numpad_4,
                R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8, R.id.numpad_9};
        for (char digit : digits.toCharArray()) {
            activity.findViewById(keys[digit - '0']).performClick();
        }
        // The numpad reports the last digit 300 ms after it is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Draws through the cells (numbered 0-8 row by row) with one finger.
     */
    private void draw(int... cells) {
        PatternView view = activity.findViewById(R.id.pl_pattern);
        // At 300 by 300 pixels each of the nine cells is 100 pixels square, and the centre of cell
        // c is at x = c % 3 * 100 + 50, y = c / 3 * 100 + 50; for example, cell 5 lies at (250,
        // 150).
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        // All events share one timestamp; only their order and positions matter to the view.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, cells[i] % 3 * 100 + 50, cells[i] / 3 * 100 + 50, 0));
        }
        int last = cells[cells.length - 1];
        // The finger lifts over the last cell, ending the pattern there.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, last % 3 * 100 + 50, last / 3 * 100 + 50, 0));
        idle();
    }
}
