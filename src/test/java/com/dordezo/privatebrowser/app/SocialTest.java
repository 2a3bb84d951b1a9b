/*
 * Tests sign-in with Facebook and Google, sign-out and sharing by driving the browser activity
 * through its dialogs and activity results. startProviderSignIn opens the sign-in choice, accepts
 * the terms dialog and returns the intent for the provider's screen. answer then feeds that
 * screen's result back to the activity, and the account server's request counts and sessions show
 * what the app sent. Each sign-in test first walks through failures that must leave the user
 * signed out, then signs in and signs out, which must end the server session.
 */
package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.facebook.AccessToken;
import com.facebook.login.FacebookStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;
import playservices.GoogleSignInStandIn;

/**
 * Sign-in with Facebook and Google (the providers' screens played by their host stand-ins, the
 * account stand-in checking their tokens), sign-out, and sharing (issue 10).
 */
public class SocialTest extends AccountServerTest {

    /**
     * The provider account's e-mail; after a successful sign-in it is the app's user name and the
     * key of the server session.
     */
    static final String EMAIL = "bob@mail.example";

    /** Picks the provider on the choice screen, accepts the terms and returns the provider's screen. */
    Intent startProviderSignIn(PrivateBrowserActivity activity, int row, boolean emailAgree) {
        // The choice fragment is opened only when not already showing, so the method can be called
        // again after a failed attempt.
        if (!(current() instanceof com.dordezo.privatebrowser.app.fragments.LoginActionFragment)) {
            PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(false);
            idle();
        }
        // Resetting ShadowDialog makes getLatestDialog below return the terms dialog and not one
        // from an earlier step.
        ShadowDialog.reset();
        ShadowActivity shadow = shadowOf(activity);
        // Draining the queue of activities started for result leaves the provider's screen as the
        // next one.
        while (shadow.getNextStartedActivityForResult() != null) {
            // earlier screens are not the provider's
        }
        // Row 0 is Facebook and row 1 Google, as the tests use them.
        choose(activity, row);
        MaterialDialog terms = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The confirm button starts disabled, and ticking cb_terms_agree enables it. The e-mail
        // box is optional and decides do_not_receive_marketing_emails.
        assertFalse(terms.getActionButton(DialogAction.POSITIVE).isEnabled());
        terms.getCustomView().findViewById(R.id.cb_terms_agree).performClick();
        if (emailAgree) {
            terms.getCustomView().findViewById(R.id.cb_email_agree).performClick();
        }
        terms.getActionButton(DialogAction.POSITIVE).performClick();
        // peek waits without consuming, so the get below still returns the provider's intent.
        waitFor("provider's screen", () -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    /**
     * Delivers a result as if the provider's screen had finished with it.
     */
    void answer(PrivateBrowserActivity activity, Intent screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen, resultCode, data);
    }

    void signOut(PrivateBrowserActivity activity) {
        PrivateBrowserFragmentManager.getInstance().showAccountFragment();
        idle();
        ListView list = activity.findViewById(R.id.accountList);
        ShadowDialog.reset();
        // Position 2 of the account list is the sign-out entry, which asks for confirmation in a
        // dialog first.
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() != null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the logout request to reach the server before the caller checks sessions.
        waitFor("logout", () -> server.count("logout") > 0);
    }

    @Test
    public void facebookSignInAfterACancelThenSignOutEndsBothSessions() throws Exception {
        PrivateBrowserActivity activity = launchToChoice();

        // Cancelled on Facebook's screen: still signed out, no message, nothing sent.
        Intent screen = startProviderSignIn(activity, 0, false);
        assertEquals("com.facebook.FacebookActivity", screen.getComponent().getClassName());
        answer(activity, screen, Activity.RESULT_CANCELED, null);
        waitFor("signed out", () -> !AuthManager.getInstance().isLoggedIn());
        // The cancel must be silent: no toast and no request to loginsocial.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, server.count("loginsocial"));

        // The account server fails: signed out, and the permissions given to the app are revoked.
        server.failNext("loginsocial");
        screen = startProviderSignIn(activity, 0, true);
        answer(activity, screen, FacebookStandIn.RESULT, FacebookStandIn.signedIn(screen, "fb-token-0", EMAIL));
        waitFor("refused", () -> server.count("loginsocial") == 1 && !AuthManager.getInstance().isLoggedIn());
        // A refused login also revokes what the app was granted, so the token's profile
        // disappears.
        waitFor("revoked", () -> FacebookStandIn.profile("fb-token-0") == null);

        screen = startProviderSignIn(activity, 0, true);
        answer(activity, screen, FacebookStandIn.RESULT, FacebookStandIn.signedIn(screen, "fb-token-1", EMAIL));
        waitFor("browser", () -> current() instanceof BrowserFragment);
        assertTrue(AuthManager.getInstance().isAuthorized());
        assertTrue(AuthManager.getInstance().isLoggedSocial());
        assertEquals(AuthManager.AuthType.Facebook, AuthManager.getInstance().getAuthType());
        assertEquals(EMAIL, AuthManager.getInstance().getUserInfo().getUserName());
        AccountServer.Received login = server.last("loginsocial");
        assertEquals("facebook", login.params.get("oauthservice"));
        // "0" because this attempt ticked the e-mail box; the Google test leaves it unticked and
        // expects "1".
        assertEquals("0", login.params.get("do_not_receive_marketing_emails"));
        // The access token is sent inside the oauthcredentials JSON.
        assertEquals("fb-token-1", new JSONObject(login.params.get("oauthcredentials")).getString("accessToken"));
        assertTrue(server.hasSession(EMAIL));

        signOut(activity);
        assertFalse(server.hasSession(EMAIL));
        // Signing out ends the server session, clears the SDK's current access token and revokes
        // the token's profile.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(FacebookStandIn.profile("fb-token-1"));
        assertFalse(AuthManager.getInstance().isLoggedIn());
    }

    @Test
    public void googleSignInAfterARefusalThenSignOut() throws Exception {
        PrivateBrowserActivity activity = launchToChoice();

        Intent screen = startProviderSignIn(activity, 1, false);
        // A refused Google sign-in comes back as RESULT_OK with a failure in the data, and nothing
        // reaches the token endpoint.
        answer(activity, screen, Activity.RESULT_OK, GoogleSignInStandIn.failed(GoogleSignInStandIn.REFUSED));
        waitFor("signed out", () -> !AuthManager.getInstance().isLoggedIn());
        assertEquals(0, server.count("token"));

        // A code Google's server does not know: the token exchange fails, the user stays out.
        screen = startProviderSignIn(activity, 1, false);
        answer(activity, screen, Activity.RESULT_OK, GoogleSignInStandIn.signedIn(EMAIL, "unknown-code"));
        // The auth code is exchanged at the token endpoint first. An unknown code fails there, so
        // loginsocial is never called.
        waitFor("exchange", () -> server.count("token") == 1);
        waitFor("signed out", () -> !AuthManager.getInstance().isLoggedIn());
        assertEquals(0, server.count("loginsocial"));

        screen = startProviderSignIn(activity, 1, false);
        // issueGoogleAuthCode yields a code the server accepts in the exchange.
        answer(activity, screen, Activity.RESULT_OK, GoogleSignInStandIn.signedIn(EMAIL, server.issueGoogleAuthCode(EMAIL)));
        waitFor("browser", () -> current() instanceof BrowserFragment);
        assertEquals(AuthManager.AuthType.GooglePlus, AuthManager.getInstance().getAuthType());
        assertEquals(EMAIL, AuthManager.getInstance().getUserInfo().getUserName());
        // expires_on is checked to within 60,000 ms because time passes between the server's
        // answer and the assertion. The parsed long is compared as a double through assertEquals'
        // delta overload.
        AccountServer.Received login = server.last("loginsocial");
        assertEquals("googleplus", login.params.get("oauthservice"));
        assertEquals("android", login.params.get("override_service"));
        assertEquals("1", login.params.get("do_not_receive_marketing_emails"));
        // The token's expiry: now plus the endpoint's expires_in (3600 s), in milliseconds.
        assertEquals(System.currentTimeMillis() + 3600 * 1000, Long.parseLong(login.params.get("expires_on")), 60 * 1000.0);

        signOut(activity);
        assertFalse(server.hasSession(EMAIL));
        assertFalse(AuthManager.getInstance().isLoggedIn());
    }

    /** True when the value is somewhere in the intent's extras (nested bundles included). */
    static boolean carries(Bundle extras, String value) {
        // Compares each value by its string form, so non-string extras match too and a null value
        // reads as "null". Nested Bundles are searched recursively, and an empty bundle gives
        // false.
        for (String key : extras.keySet()) {
            Object item = extras.get(key);
            if (value.equals(String.valueOf(item)) || item instanceof Bundle && carries((Bundle) item, value)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sharingHandsTheContentToTheChosenTarget() {
        // The system grants the manifest's INTERNET permission at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // launch() starts the app without a sign-in, and the share buttons sit on the notification
        // centre.
        PrivateBrowserActivity activity = launch();
        PrivateBrowserFragmentManager.getInstance().showNotificationCenterFragment();
        idle();
        ShadowActivity shadow = shadowOf(activity);

        // Facebook: the SDK's share screen gets the link.
        activity.findViewById(R.id.facebook_button).performClick();
        idle();
        // The Facebook share goes through the SDK's activity started for result, and the link may
        // be nested anywhere in its extras.
        Intent facebook = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        assertTrue(carries(facebook.getExtras(), "https://www.sample-app.example"));

        // Twitter: the edited message goes, encoded, to the tweet page.
        activity.findViewById(R.id.twitter_button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText message = dialog.findViewById(R.id.share_msg);
        // The dialog starts with S_TW_SHARE_INITIAL_TEXT, which the user can edit before sending.
        assertEquals(activity.getString(R.string.S_TW_SHARE_INITIAL_TEXT), message.getText().toString());
        message.setText("Private & fast");
        dialog.findViewById(R.id.share_dialog_send).performClick();
        // The text is form-encoded: spaces become "+" and "&" becomes "%26", so "Private & fast"
        // gives "Private+%26+fast". Sending also dismisses the dialog.
        assertEquals("https://twitter.com/intent/tweet?text=Private+%26+fast", shadow.getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // Google: the message and the dialog's link go, encoded, to the share page.
        activity.findViewById(R.id.gplus_button).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.share_msg)).setText("Private & fast #1");
        dialog.findViewById(R.id.share_dialog_send).performClick();
        // "#" becomes "%23", so "Private & fast #1" gives "Private+%26+fast+%231". The same text
        // fills content and title, and the dialog's link goes into url with ":" and "/"
        // percent-encoded.
        String text = "Private+%26+fast+%231";
        assertEquals("https://plus.google.com/share?url=https%3A%2F%2Fwww.browser.example%2F&content=" + text + "&title=" + text,
                shadow.getNextStartedActivity().getDataString());
    }
}
