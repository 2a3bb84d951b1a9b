/*
 * Covers the Information list's rows, the About screen's auto-scrolling credits, the "We
 * recommend" list, and the first-run tips. The list rows are the store page, recommendations,
 * feedback mail, help centre and About. The "We recommend" list tells installed apps from missing
 * ones. Screens are opened through PrivateBrowserFragmentManager, and outgoing intents are read
 * from the activity's Robolectric shadow, so nothing leaves the app. The shadow package manager is
 * seeded so that one recommended app looks installed.
 */
package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.fragments.AboutUsFragment;
import com.dordezo.privatebrowser.app.fragments.InformationFragment;
import com.dordezo.privatebrowser.app.fragments.WeRecommendFragment;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.util.Constants;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestUiConfig;

/**
 * The Information, About and "We recommend" screens, the support mail and the first-run tips
 * (issue 11).
 */
public class InformationTest extends ShellTest {

    /**
     * The row's view is built from the adapter, so rows not yet laid out can be clicked too.
     * Returns the next intent the activity started, or null when none was.
     */
    private Intent tapItem(PrivateBrowserActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void informationScreenRatesRecommendsWritesToSupportAndShowsAbout() {
        PrivateBrowserActivity activity = signIn().get();
        PrivateBrowserFragmentManager.getInstance().showInformationFragment();
        idle();

        // Row 0 opens the app's store page.
        assertEquals(Constants.APP_PLAY_MARKET_URL, tapItem(activity, 0).getDataString());

        // Row 1 opens the recommendations screen; going back returns to Information for the next
        // rows.
        tapItem(activity, 1);
        assertTrue(current() instanceof WeRecommendFragment);
        activity.onBackPressed();
        idle();

        // Feedback: a mail to the feedback address with the device, app and account filled in.
        Intent chooser = tapItem(activity, 2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertEquals(activity.getString(R.string.S_LEAVE_FEEDBACK_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is also the failure message, so a mismatch prints the whole text.
        assertTrue(body, body.contains("App version: 1.0\nUser name: " + LOGIN + "\n"));

        // Support: the help centre, with the support request's device fields.
        Intent help = tapItem(activity, 3);
        assertEquals(HelpCenterActivity.class.getName(), help.getComponent().getClassName());
        RequestUiConfig request = (RequestUiConfig) ((List<?>) help.getSerializableExtra(HelpCenterActivity.EXTRA_CONFIGS)).get(0);
        assertEquals("Private Browser Android", request.getRequestSubject());
        assertEquals("1.0", request.getCustomFields().get(2).getValue());

        // About: the version, and credits that scroll by themselves until touched.
        ListView list = activity.findViewById(R.id.listView);
        // Row 4 opens About, whose credits scroll on posted tasks. Main-looper tasks run one at a
        // time, up to 5000, until the credits view exists and has moved, instead of draining
        // everything at once.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        ScrollView credits = null;
        for (int i = 0; i < 5000 && (credits == null || credits.getScrollY() == 0); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            credits = activity.findViewById(R.id.sv_about_credits);
        }
        assertTrue(current() instanceof AboutUsFragment);
        assertEquals(activity.getString(R.string.KS_APP_VERSION) + ": 1.0", ((TextView) activity.findViewById(R.id.tv_about_version)).getText().toString());
        assertNotEquals(0, credits.getScrollY());
        // A touch-down stops the auto-scroll; the same position across two idles shows it stays
        // stopped.
        long now = SystemClock.uptimeMillis();
        credits.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        int stopped = credits.getScrollY();
        idle();
        assertEquals(stopped, credits.getScrollY());
        // Back from About returns to Information.
        activity.onBackPressed();
        idle();
        assertTrue(current() instanceof InformationFragment);
    }

    @Test
    public void weRecommendOpensTheStorePageOrTheInstalledApp() {
        // A launch without signing in is enough to reach this screen.
        PrivateBrowserActivity activity = launch();
        // The package and a launcher activity for it are registered, so the app sees it as
        // installed and can start it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.dordezo.vpnlite";
        installed.applicationInfo = new android.content.pm.ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed.packageName);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = installed.packageName;
        info.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);

        PrivateBrowserFragmentManager.getInstance().showWeRecommendFragment();
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Three apps are listed: position 0 is not installed and shows the get label; position 1
        // is the registered package and shows the installed mark.
        assertEquals(3, list.getAdapter().getItemCount());
        View notInstalled = list.findViewHolderForAdapterPosition(0).itemView;
        View lite = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, notInstalled.findViewById(R.id.getTextView).getVisibility());
        assertEquals(View.VISIBLE, lite.findViewById(R.id.installedImageView).getVisibility());

        // A missing app opens its store page; the installed one starts an intent aimed at its
        // package.
        notInstalled.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.simplexsolutionsinc.vpn_unlimited",
                shadowOf(activity).getNextStartedActivity().getDataString());
        lite.performClick();
        assertEquals(installed.packageName, shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void firstRunTipsShowOnceAndAreThenMarkedShown() throws Exception {
        PrivateBrowserActivity activity = signIn().get();
        // Two tips show in turn. While each is up the orientation is held at portrait, and hide
        // moves on to the next one.
        for (int tip = 0; tip < 2; tip++) {
            ShowcaseView showcase = showcase(activity);
            assertTrue(showcase != null);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            showcase.hide();
            idle();
        }
        // After both, none remains, the tips are recorded as shown, and full-sensor orientation is
        // restored.
        assertEquals(null, showcase(activity));
        assertTrue(ApplicationSettingsManager.getInstance().tipsShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());

        // The next start shows none.
        resetSingletons();
        server.pointAppAt();
        PrivateBrowserActivity next = signIn().get();
        assertEquals(null, showcase(next));
    }

    /**
     * Returns the first visible ShowcaseView among the content view's direct children, or null;
     * hidden ones are skipped.
     */
    private static ShowcaseView showcase(PrivateBrowserActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && content.getChildAt(i).isShown()) {
                return (ShowcaseView) content.getChildAt(i);
            }
        }
        return null;
    }
}
