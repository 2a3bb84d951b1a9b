/*
 * Decides when to ask the user to rate the app and shows the rate-us bottom sheet. All lasting
 * state is kept in key-value preferences: the app version and time a notification sequence
 * started, a pending notification id, the version that was rated, an opt-out flag and a page-open
 * counter. The singleton itself holds only the current activity and dialog. scheduleNotifications
 * queues three exact jobs tagged RateUsNotifyJob.TAG. showRateUsDialogSheet opens the sheet only
 * while a pending id is stored, and pageOpened opens it after ten counted pages. init must run
 * first, because the version lookups and the dialog both use the stored activity.
 */
package com.dordezo.privatebrowser.app.managers;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.Unit.BuildConfigUtil;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.views.BaseBottomSheetDialogFragment;
import com.dordezo.privatebrowser.app.views.RateUsBottomSheetDialog;
import com.dordezo.privatebrowser.app.util.RateUsNotifyJob;

import java.util.ArrayList;

public class RateUsManager {
    public static final String LOG_TAG = RateUsManager.class.getSimpleName();

    /**
     * Preference keys shared by every method here; renaming one leaves values saved under the old
     * key unread.
     */
    public static final String RATE_US_STORAGE_NAME = "fsdfdfdsfsdfsd";
    public static final String PREFS_START_NOTIFICATION_SEQUENCE_DATE = "DGdggS99sYSDFJfjskfd-777";
    public static final String PREFS_NOT_SHOWN_YET_NOTIFICATION_ID = "DGdggS99sf-sdglow112Ppld-666";
    public static final String PREFS_WAS_RATED_APP_VERSION = "aAAaaa-sgf666gdfgbhuidfb21114sdfg3-88888";
    public static final String PREFS_START_NOTIFICATION_SEQUENCE_APP_VERSION = "sfkso-sgfgdfgbdfb24sdfg3-vbdla2";
    public static final String PREFS_IS_NOTIFICATION_DISABLED = "skjdnfg-23dvcxv3-vfbnpp20-llkhxh";
    public static final String RATE_US_PAGE_COUNT = "jnk43njkfnjkfn";

    private static RateUsManager instance;
    /**
     * Set by init and replaced on each call; used for version names and for the fragment manager
     * that hosts the sheet.
     */
    private AbstractActivity mActivity;

    /**
     * Last sheet created; its isAdded check stops a second sheet from stacking on a visible one.
     */
    private BaseBottomSheetDialogFragment rateUsDialog;

    private RateUsManager() {

    }

    public static RateUsManager getInstance() {
        if (instance == null) {
            instance = new RateUsManager();
        }
        return instance;
    }

    public void init(AbstractActivity activity) {
        mActivity = activity;
    }

    public void scheduleNotifications() {
        if (cameTimeForNewNotificationSequence()) {
            LogUtil.v(LOG_TAG, "schedule notifications");
            // Storing the current version and time first makes cameTimeForNewNotificationSequence
            // false on later calls, so repeated calls do not queue duplicate jobs.
            saveAppStartVersion();
            saveStartDate();

            ArrayList<Long> jobIntervalList;
            // Release delays are 30 minutes, 3 days (259,200,000 ms) and 14 days; other builds use
            // 5, 10 and 15 minutes.
            if (BuildConfigUtil.isBuildTypeRelease()) {
                jobIntervalList = new ArrayList<Long>() {{
                    add(30 * 60 * 1000L);
                    add((long) 3 * 24 * 60 * 60 * 1000);
                    add(2 * 7 * 24 * 60 * 60 * 1000L);
                }};

            } else {
                jobIntervalList = new ArrayList<Long>() {{
                    add((long) 5 * 60 * 1000);
                    add((long) 10 * 60 * 1000);
                    add((long) 15 * 60 * 1000);
                }};
            }

            for (Long triggerMillis : jobIntervalList) {
                // Each delay becomes its own exact job, counted in milliseconds from the moment it
                // is scheduled, not from the previous job.
                new JobRequest.Builder(RateUsNotifyJob.TAG)
                        .setExact(triggerMillis)
                        .build()
                        .schedule();
            }
        } else {
            LogUtil.v(LOG_TAG, "notifications were not scheduled");
        }
    }

    public void appWasRated() {
        LogUtil.v(LOG_TAG, "app was rated");
        saveWasRatedAppVersion();
        // Cancels every pending job known to JobManager, not only the ones tagged for rating.
        JobManager.instance().cancelAll();
    }

    public static String getSavedWasRatedAppVersion() {

        String version = KSPreferencesManager.getInstance().getPreference(PREFS_WAS_RATED_APP_VERSION);

        LogUtil.i(LOG_TAG, "getSavedWasRatedAppVersion version=" + version);

        // Null becomes an empty string so callers can call equals without a null check.
        return version == null ? "" : version;
    }

    public void showRateUsDialogSheet() {

        int notShownYetNotificationId = getNotShownYetNotificationID();

        // Skips when a sheet is already shown, the user opted out, this version was rated, or no
        // pending id is stored (0).
        if (rateUsDialog != null && rateUsDialog.isAdded() ||
                !isAllowedNotification() ||
                hasRatedApp() ||
                notShownYetNotificationId == 0) {
            LogUtil.v(LOG_TAG, "rate us wasn't shown");
            return;
        }

        LogUtil.v(LOG_TAG, "showRateUsDialogSheet with pushId " + notShownYetNotificationId);

        // Clearing the id before showing means one stored id opens the sheet at most once.
        clearNotShownYetNotificationID();

        showRateUsDialogSheetForce();
    }

    public void hideRateUsDialogSheet() {
        if (rateUsDialog != null && rateUsDialog.isAdded()) {
            rateUsDialog.dismiss();
        }
    }

    /**
     * True only for a logged-in, authorized user whose stored start version differs from the
     * current one, and then only when no start time exists or 61 days (5,270,400,000 ms) have
     * passed; e.g. a new version 10 days after the last start still returns false.
     */
    public boolean cameTimeForNewNotificationSequence() {
        if (AuthManager.getInstance().isLoggedIn() &&
                AuthManager.getInstance().isAuthorized() &&
                !getSavedStartAppVersion().equals(SharingManager.getVersionName(mActivity))) {
            long startDate = getStartDate();
            return startDate == 0 || ((System.currentTimeMillis() - startDate) >= 61 * 24 * 60 * 60 * 1000L);
        }
        return false;
    }

    private static long getStartDate() {
        long startDate;
        try {
            // Long.valueOf throws NumberFormatException on null or non-numeric text, so a missing
            // value yields 0, read as "no sequence started".
            startDate = Long.valueOf(KSPreferencesManager.getInstance().getPreference(PREFS_START_NOTIFICATION_SEQUENCE_DATE));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            startDate = 0;
        }
        return startDate;
    }

    private void saveStartDate() {
        KSPreferencesManager.getInstance().savePreference(PREFS_START_NOTIFICATION_SEQUENCE_DATE,
                String.valueOf(System.currentTimeMillis()));
    }

    public static boolean isAllowedNotification() {
        return !KSPreferencesManager.getInstance().getBooleanPreference(PREFS_IS_NOTIFICATION_DISABLED);
    }

    public static void disableNotifications() {
        saveIsDisabledNotification(true);
        JobManager.instance().cancelAll();
    }

    /**
     * Only clears the flag; no jobs are rescheduled here, since they come only from
     * scheduleNotifications.
     */
    public static void allowNotifications() {
        saveIsDisabledNotification(false);
    }

    private static void saveIsDisabledNotification(boolean isDisabledNotification) {
        KSPreferencesManager.getInstance().saveBooleanPreference(PREFS_IS_NOTIFICATION_DISABLED,
                isDisabledNotification);
    }

    /**
     * Skips the opt-out and rated checks and guards only against duplicates. Without an activity
     * the dialog object is created but not shown, and the page counter is reset only when the
     * sheet is actually shown.
     */
    private void showRateUsDialogSheetForce() {
        if (rateUsDialog != null && rateUsDialog.isAdded()) {
            LogUtil.v(LOG_TAG, "rate us wasn't shown");
        } else {
            rateUsDialog = new RateUsBottomSheetDialog();
            if (mActivity != null) {
                rateUsDialog.show(mActivity.getSupportFragmentManager(), rateUsDialog.getClass().getName());
                KSPreferencesManager.getInstance().saveIntPreference(RATE_US_PAGE_COUNT, 0);
            }
        }
    }

    public void saveWasRatedAppVersion() {
        KSPreferencesManager.getInstance().savePreference(PREFS_WAS_RATED_APP_VERSION,
                SharingManager.getVersionName(mActivity));

        // Resetting the counter keeps pageOpened from counting toward another prompt.
        KSPreferencesManager.getInstance().saveIntPreference(RATE_US_PAGE_COUNT, 0);
    }

    public static String getSavedStartAppVersion() {
        String version = KSPreferencesManager.getInstance().getPreference(PREFS_START_NOTIFICATION_SEQUENCE_APP_VERSION);
        return version == null ? "" : version;
    }

    public void saveAppStartVersion() {
        KSPreferencesManager.getInstance().savePreference(PREFS_START_NOTIFICATION_SEQUENCE_APP_VERSION,
                SharingManager.getVersionName(mActivity));
    }

    /**
     * Ratings are per version: a new version name makes this false again.
     */
    public boolean hasRatedApp() {
        return getSavedWasRatedAppVersion().equals(SharingManager.getVersionName(mActivity));
    }

    /**
     * Stored for showRateUsDialogSheet; 0 means no notification is pending.
     */
    public static void saveNotShownYetNotificationID(int notificationID) {
        KSPreferencesManager.getInstance().saveIntPreference(PREFS_NOT_SHOWN_YET_NOTIFICATION_ID,
                notificationID);
    }

    public static void clearNotShownYetNotificationID() {
        LogUtil.v(LOG_TAG, "clearNotShownYetNotificationID");
        KSPreferencesManager.getInstance().saveIntPreference(PREFS_NOT_SHOWN_YET_NOTIFICATION_ID, 0);
    }

    public static int getNotShownYetNotificationID() {
        int notificationID = KSPreferencesManager.getInstance().getIntPreference(PREFS_NOT_SHOWN_YET_NOTIFICATION_ID);
        LogUtil.v(LOG_TAG, "getNotShownYetNotificationID " + notificationID);
        return notificationID;
    }

    /**
     * synchronized so the read-increment-write of the page counter does not interleave between
     * callers on this instance.
     */
    public synchronized void pageOpened(String currentUrl) {
        LogUtil.i(LOG_TAG, "pageOpened url=" + currentUrl);

        // Pages whose URL contains either of the two vendor fragments are not counted.
        if (currentUrl == null || currentUrl.contains("vendor-site.example") || currentUrl.contains("vendor.example/app-page/"))
            return;

        LogUtil.i(LOG_TAG, "pageOpened old count " + KSPreferencesManager.getInstance().getIntPreference(RATE_US_PAGE_COUNT));

        if (hasRatedApp()) {
            return;
        }

        // Example: a stored 9 becomes 10, reaches the threshold and shows the sheet. If the sheet
        // cannot be shown, the count stays at 10 or above and each later page tries again.
        KSPreferencesManager.getInstance().saveIntPreference(RATE_US_PAGE_COUNT, KSPreferencesManager.getInstance().getIntPreference(RATE_US_PAGE_COUNT) + 1);

        if (KSPreferencesManager.getInstance().getIntPreference(RATE_US_PAGE_COUNT) < 10)
            return;

        showRateUsDialogSheetForce();
    }
}
