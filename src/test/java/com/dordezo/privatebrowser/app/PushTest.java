/*
 * Drives the app's push handling end to end under Robolectric. push() hands a built RemoteMessage
 * straight to a freshly set-up KPFcmListenerService. The tests then read the results through the
 * shadow NotificationManager, the notification centre's RecyclerView and the intents the app
 * starts. Sign-in state comes from ShellTest, so each test first calls signIn() or launch(), and a
 * push received while signed out must leave no trace. The last test counts the requests at the
 * account server's push endpoint to check token registration.
 */
package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.NotifBrowserActivity;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.activity.RateUsActivity;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.services.google.cloud.KPFcmListenerService;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationCollector;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import accountserver.AccountServer;

/**
 * Push messages, the notification centre and the push registration (issue 11).
 */
public class PushTest extends ShellTest {

    /**
     * Sends one push as the messaging service would receive it. The body is always the title plus
     * " text". html_body is added only when html is non-null, and that decides whether the push
     * opens a page or the rate-us screen.
     */
    private static void push(String id, String title, String html) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.example")
                .addData("message_id", id).addData("title", title).addData("message", title + " text");
        if (html != null) {
            message.addData("html_body", html);
        }
        // setupService creates the service and runs onCreate, so onMessageReceived is called on a
        // ready instance with no real delivery.
        Robolectric.setupService(KPFcmListenerService.class).onMessageReceived(message.build());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushForASignedInUserIsShownKeptAndOpensItsPage() throws Exception {
        PrivateBrowserActivity activity = signIn().get();
        push("77", "Spring offer", "<p>Half price</p>");
        push("78", "How do you like it?", null);
        push("79", "Ferry delayed", "<p>By an hour</p>");
        idle();
        // The tests look notifications up by the numeric form of message_id, so push "77" is found
        // as notification 77.
        assertEquals(3, notifications().size());
        Notification offer = notifications().getNotification(77);
        assertEquals("Spring offer", offer.extras.getString(Notification.EXTRA_TITLE));
        // Push 78 has no html_body, so its tap intent must target RateUsActivity instead of a
        // page.
        Intent rateTap = shadowOf(notifications().getNotification(78).contentIntent).getSavedIntent();
        assertEquals(RateUsActivity.class.getName(), rateTap.getComponent().getClassName());

        // All are kept in the notification centre.
        PrivateBrowserFragmentManager.getInstance().showNotificationCenterFragment();
        idle();
        RecyclerView list = activity.findViewById(R.id.newsRecycler);
        assertEquals(3, list.getAdapter().getItemCount());

        // Tapping the system notification opens the push's page, though a later push came, and
        // takes the push off the list.
        offer.contentIntent.send();
        // Sending the PendingIntent records the started intent, and building NotifBrowserActivity
        // from it shows what a real tap would display. The html checked is push 77's although 78
        // and 79 arrived after it, so each notification keeps its own extras.
        NotifBrowserActivity page = Robolectric.buildActivity(NotifBrowserActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals("<p>Half price</p>", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadData().data);
        idle();
        // Opening the page removes the push from the list (3 rows down to 2) and cancels its
        // system notification.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(null, notifications().getNotification(77));

        // The row of the push without a page opens the rate-us screen.
        tapRow(list, "How do you like it?");
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RateUsActivity.class.getName(), rate.getComponent().getClassName());
        // The rate-us screen learns which push it came from through PUSH_IDENTIFIER.
        assertEquals("78", rate.getStringExtra(RateUsActivity.PUSH_IDENTIFIER));
    }

    @Test
    public void pushKeptOverARestartOpensItsWholePage() {
        ActivityController<PrivateBrowserActivity> first = signIn();
        push("77", "Spring offer", "<p>Half price, today only</p>");
        idle();
        // Destroying the first controller ends that app run. The stored push must survive in
        // NotificationCollector for the second signIn().
        first.pause().stop().destroy();
        // The restart's silent sign-in ends before the notification centre is opened.
        PrivateBrowserActivity activity = signIn().get();
        PrivateBrowserFragmentManager.getInstance().showNotificationCenterFragment();
        idle();
        tapRow(activity.findViewById(R.id.newsRecycler), "Spring offer");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // After a restart the row still hands its whole html to the page through the intent extra.
        assertEquals("<p>Half price, today only</p>", page.getStringExtra(NotifBrowserActivity.HTML_INTENT_KEY));
    }

    /**
     * Finds the row whose navItemContent text equals the title, clicks it and idles so the click's
     * work finishes. Only attached children are searched, so a row outside the laid-out views is
     * not found and the method throws AssertionError.
     */
    private void tapRow(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.navItemContent)).getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void pushForASignedOutUserIsDropped() {
        // launch() starts the app without signing in.
        launch();
        push("77", "Spring offer", "<p>Half price</p>");
        idle();
        assertEquals(0, notifications().size());
        // Entries the collector keeps on its own have identifiers starting with "TYPE_", and the
        // dropped push's "77" must not be among them. allMatch is also true for an empty set, so
        // an empty collector passes.
        assertTrue(NotificationCollector.getInstance().allIdentifiers().stream().allMatch(id -> id.startsWith("TYPE_")));
    }

    @Test
    public void pushTokenIsRegisteredAfterSignInAndOnANewToken() {
        signIn();
        // waitFor polls until the count is exactly one, so the sign-in must register the token
        // once.
        waitFor("the registration after sign-in", () -> server.count("push") == 1);
        AccountServer.Received registration = server.last("push");
        assertEquals(LOGIN, registration.params.get("username"));
        assertEquals("Android@com.dordezo.privatebrowser", registration.params.get("appbundleid"));

        // A token refresh must register again without a new sign-in, and the second request
        // carries the new token in devicetoken.
        Robolectric.setupService(KPFcmListenerService.class).onNewToken("token-2");
        waitFor("the registration of the new token", () -> server.count("push") == 2);
        assertEquals("token-2", server.last("push").params.get("devicetoken"));
    }
}
