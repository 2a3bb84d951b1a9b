/*
 * Tests the rate-us flow. RateUsManager schedules reminder jobs with android-job; a reminder runs
 * and posts a notification that opens RateUsActivity. The browser then shows a bottom sheet that
 * leads to RateUsFragment and on to the store. runFirstReminder plays the system's part by firing
 * the scheduled alarm and running the service android-job asks for, then waits for the
 * notification under RateUsNotifyJob.PUSH_ID. Rating or leaving feedback cancels every pending
 * job, and a version already rated is not asked again.
 */
package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.activity.RateUsActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.RateUsFragment;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.util.Constants;
import com.dordezo.privatebrowser.app.util.RateUsNotifyJob;
import com.dordezo.privatebrowser.app.views.RateUsBottomSheetDialog;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;
import java.util.TreeSet;

/**
 * The rate-us reminders, the sheet and the rate-us screen (issue 11).
 */
public class RateUsTest extends ShellTest {

    /**
     * Shadow of the system notification manager, read for the reminder posted under
     * RateUsNotifyJob.PUSH_ID.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The sheet is added with its class name as tag, so null means it is not showing or was
     * dismissed.
     */
    private static DialogFragment sheet(PrivateBrowserActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RateUsBottomSheetDialog.class.getName());
    }

    /** The system fires the reminder's alarm, and android-job runs the job. */
    private void runFirstReminder() throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Only the alarm the shadow reports next is fired, and the test relies on it being the
        // first reminder's.
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
        first.operation.send();
        idle();
        Intent service;
        // Sending the alarm's PendingIntent can start several services. Intents without a
        // component, or for other classes, are skipped until android-job's exact-alarm service
        // appears.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service.getComponent() == null || !service.getComponent().getClassName().equals(PlatformAlarmServiceExact.class.getName()));
        // Building the service from that intent and calling startCommand with flags 0 and start id
        // 1 runs the job in process.
        Robolectric.buildService(PlatformAlarmServiceExact.class, service).create().startCommand(0, 1);
        waitFor("the reminder", () -> notifications().getNotification(RateUsNotifyJob.PUSH_ID) != null);
    }

    @Test
    public void reminderIsScheduledRunAndLeadsThroughTheSheetToTheStore() throws Exception {
        startProxy();
        server.addAccount(LOGIN, PASSWORD);
        // A paid period lets the tunnel connect, and the connecting tunnel is what schedules the
        // reminders.
        server.givePaidPeriod(LOGIN, 30);
        ActivityController<PrivateBrowserActivity> controller = signIn();
        PrivateBrowserActivity activity = controller.get();
        // A tunnel that connects schedules the reminders.
        connect();
        // Scheduling is asynchronous, so the test waits for all three job requests under the
        // reminder tag.
        waitFor("the reminders", () -> JobManager.instance().getAllJobRequestsForTag(RateUsNotifyJob.TAG).size() == 3);
        // A TreeSet sorts the start times, so the string below does not depend on the order
        // JobManager returns them in.
        Set<Long> starts = new TreeSet<>();
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(RateUsNotifyJob.TAG)) {
            starts.add(request.getStartMs());
        }
        // In milliseconds these are 30 minutes (1,800,000), 3 days (3 × 86,400,000 = 259,200,000)
        // and 14 days (1,209,600,000).
        assertEquals("[1800000, 259200000, 1209600000]", starts.toString());
        // Once per app version.
        RateUsManager.getInstance().scheduleNotifications();
        // Still three, not six: the second call adds no jobs.
        assertEquals(3, JobManager.instance().getAllJobRequestsForTag(RateUsNotifyJob.TAG).size());

        runFirstReminder();
        Notification reminder = notifications().getNotification(RateUsNotifyJob.PUSH_ID);
        assertEquals(activity.getString(R.string.S_RATE_US_LIKE_APP), reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RateUsActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // Back in the browser, the sheet asks; "Rate" opens the rate-us screen, which opens the store.
        controller.pause().resume();
        // Returning to the browser after the reminder brings up the sheet, whose "Rate" row is
        // clicked next.
        idle();
        sheet(activity).getDialog().findViewById(R.id.rateUsLayout).performClick();
        idle();
        assertTrue(current() instanceof RateUsFragment);
        activity.findViewById(R.id.rate_btn).performClick();
        idle();
        // "Rate" starts an intent for Constants.APP_PLAY_MARKET_URL and returns to the browser
        // fragment.
        assertEquals(Constants.APP_PLAY_MARKET_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(current() instanceof BrowserFragment);
        // Rating cancels the two remaining reminders, leaving no job at all.
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());

        // A rated version is not asked again, not even after many pages.
        RateUsManager.saveNotShownYetNotificationID(RateUsNotifyJob.PUSH_ID);
        // saveNotShownYetNotificationID sets the pending-reminder mark again. Even so, neither the
        // resume nor twelve pages (more than the ten the last test needs) may show the sheet once
        // the version is rated.
        controller.pause().resume();
        for (int i = 0; i < 12; i++) {
            BrowserTabsManager.getInstance().showWebPage("https://news.example/" + i);
        }
        idle();
        assertNull(sheet(activity));
    }

    @Test
    public void reminderOpensTheRateUsScreenWhoseFeedbackWritesToSupport() throws Exception {
        signIn();
        RateUsManager.getInstance().scheduleNotifications();
        runFirstReminder();
        Intent tap = shadowOf(notifications().getNotification(RateUsNotifyJob.PUSH_ID).contentIntent).getSavedIntent();
        // Building the activity from the notification's saved intent is the same as the user
        // tapping it.
        RateUsActivity screen = Robolectric.buildActivity(RateUsActivity.class, tap).setup().get();
        // Opening the screen from the reminder clears the pending reminder id to 0.
        assertEquals(0, RateUsManager.getNotShownYetNotificationID());

        screen.findViewById(R.id.feedback_btn).performClick();
        idle();
        // The started activity is a chooser, and the mail intent travels inside it as
        // Intent.EXTRA_INTENT.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertEquals(screen.getString(R.string.S_LEAVE_FEEDBACK_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Leaving feedback turns reminders off, cancels the jobs and finishes the screen.
        assertFalse(RateUsManager.isAllowedNotification());
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tenPagesBringTheSheetButThePublishersOwnPagesDoNotCount() {
        PrivateBrowserActivity activity = signIn().get();
        // Nine pages plus one on the vendor-site host make ten navigations but only nine counted
        // ones, so the sheet must still be absent.
        for (int i = 0; i < 9; i++) {
            BrowserTabsManager.getInstance().showWebPage("https://news.example/" + i);
        }
        BrowserTabsManager.getInstance().showWebPage("https://vendor-site.example/help");
        idle();
        assertNull(sheet(activity));
        BrowserTabsManager.getInstance().showWebPage("https://news.example/last");
        idle();
        // The tenth counted page brings the sheet up.
        assertNotNull(sheet(activity));
        // "Not now" closes it.
        sheet(activity).getDialog().findViewById(R.id.notNowLayout).performClick();
        idle();
        assertNull(sheet(activity));
    }
}
