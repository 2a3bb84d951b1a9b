/*
 * Robolectric tests of the browser's downloads. A local WebServer serves the files, the page's
 * WebView download listener is fired directly, and the storage permission dialog is answered by
 * hand. Robolectric builds the download service but never starts it, so the tests hand it the
 * start intents the app queued. They then advance the main looper's clock until the delayed work
 * ends, and check the notifications and the bytes on disk. The last test opens the downloads
 * screen from the menu and checks its list, folder navigation, folder creation and viewer intents.
 * openPage runs before each test and leaves a page loaded, and stopServer closes the server after
 * it.
 */
package com.dordezo.privatebrowser.app.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordezo.privatebrowser.BrowserScreenTest;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.fragments.DownloadsFragment;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import web.WebServer;

/**
 * Downloads from the browser through PrivateBrowserDownloadService, and the downloads screen.
 */
public class DownloadsTest extends BrowserScreenTest {

    /**
     * The shadow of this application records started services and granted permissions, and routes
     * the bind of the download service to the instance a test builds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server.
     */
    private final WebServer web = new WebServer();
    private File downloads;

    /**
     * Declares Exception so that field initializers may throw checked exceptions, which Java
     * allows only when every constructor declares them.
     */
    public DownloadsTest() throws Exception {
    }

    @Before
    public void openPage() throws Exception {
        // The app's toast, made for an earlier test's application, and the roots that
        // FileProvider keeps from an earlier test's storage.
        Field toast = BrowserToast.class.getDeclaredField("toast");
        toast.setAccessible(true);
        // Both fields are static, so get and set take a null target.
        toast.set(null, null);
        // sCache maps each authority to its roots. Emptying it makes FileProvider read the roots
        // again against this test's external storage, and the content URIs asserted below depend
        // on that.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // As on a device, the public Download folder lies in the external storage that the
        // FileProvider's "external-path" names.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        openBrowser();
        ((View) activity.findViewById(R.id.omniboxToggler).getParent()).performClick();
        AutoCompleteTextView omnibox = activity.findViewById(R.id.main_omnibox_input);
        omnibox.setText(web.url("/page.html"));
        // IME_ACTION_GO plays the keyboard's Go key, which submits the typed address.
        omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    @After
    public void stopServer() {
        // An @After method runs even when the test fails, so no server outlives its test.
        web.close();
    }

    @Test
    public void linksDownloadIntoTheDownloadFolderWithProgressAndDoneNotices() throws Exception {
        byte[] report = "quarterly numbers\n".getBytes("UTF-8");
        // 200 KiB (204800 bytes) drawn from a fixed seed, so every run serves the same content for
        // the byte-for-byte check after the download.
        byte[] photo = new byte[200 * 1024];
        new Random(7).nextBytes(photo);
        web.serve("/files/report", report);
        web.serve("/img/photo.png", photo);
        // The latch holds back the photo's answer until countDown below, so that download is still
        // running while the menu's count is checked.
        CountDownLatch photoHeld = web.hold("/img/photo.png");
        // The system runs the service that the app starts and binds.
        ServiceController<PrivateBrowserDownloadService> running = Robolectric.buildService(PrivateBrowserDownloadService.class).create();
        PrivateBrowserDownloadService service = running.get();
        // The app's bindService to the download service reaches this same instance, so the
        // activity and the test drive one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrivateBrowserDownloadService.class), service.onBind(null));

        // A link leads to a file: the storage permission is asked for; refused, nothing starts.
        WebView page = webView();
        // The arguments are URL, user agent, content disposition, MIME type and length, and the
        // disposition's filename gives report.txt.
        shadowOf(page).getDownloadListener().onDownloadStart(web.url("/files/report"), "UA", "attachment; filename=\"report.txt\"", "text/plain", report.length);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("Download canceled!", ShadowToast.getTextOfLatestToast());
        // startedDownload drains the queue, so null here means the refusal queued no start at all.
        assertNull(startedDownload());

        // Asked again and allowed, the file is fetched.
        shadowOf(page).getDownloadListener().onDownloadStart(web.url("/files/report"), "UA", "attachment; filename=\"report.txt\"", "text/plain", report.length);
        // The grant is also made in the shadow, so later permission checks pass, not only this
        // callback.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Robolectric only records started services, so the test delivers the queued intent
        // itself, here with start id 1 and below with 2.
        service.onStartCommand(startedDownload(), 0, 1);
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals("report.txt", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Downloading...", progress.extras.getString(Notification.EXTRA_TEXT));

        // A second link, to an image, runs while the first download ends.
        shadowOf(page).getDownloadListener().onDownloadStart(web.url("/img/photo.png"), "UA", null, "image/png", photo.length);
        service.onStartCommand(startedDownload(), 0, 2);
        // Each check advances the clock by 100 ms. The report finishes while the photo is still
        // held.
        waitForDelayed("the report", () -> notificationWithText("Download completed.") != null);
        assertArrayEquals(report, Files.readAllBytes(new File(downloads, "report.txt").toPath()));
        Notification done = notificationWithText("Download completed.");
        // Tapping the notification opens the file through the FileProvider. The URI is the
        // authority, then the root name downloads, then the path under that root.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.dordezo.privatebrowser.provider/downloads/report.txt", open.getDataString());
        assertEquals("text/plain", open.getType());

        // The menu counts the download still running, also on a screen made again meanwhile, and
        // nothing once it is done.
        activity.recreate();
        idle();
        // recreate replaces the activity, so the field is read again from the current fragment
        // instead of pointing at the destroyed one.
        activity = (PrivateBrowserActivity) PrivateBrowserFragmentManager.getInstance().getCurrentFragment().getActivity();
        click(R.id.skipAuthButton);
        click(R.id.menuBtn);
        // While the photo is held, the menu row is the label with the count of running downloads
        // appended, here " 1".
        assertTrue(menuRows().contains(activity.getString(R.string.S_DOWNLOADS) + " 1"));
        photoHeld.countDown();
        // The wait ends when the service stops itself, which comes after the photo is written.
        waitForDelayed("the photo", () -> shadowOf(service).isStoppedBySelf());
        assertArrayEquals(photo, Files.readAllBytes(new File(downloads, "photo.png").toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The menu sheet is closed before it is opened again to read the new row.
        sheet().dismissSheet();
        click(R.id.menuBtn);
        assertTrue(menuRows().contains(activity.getString(R.string.S_DOWNLOADS)));
        assertEquals(4, web.requests.stream().filter(r -> r.equals("GET /img/photo.png")).count());
        // The system ends the service that stopped itself.
        running.destroy();
    }

    @Test
    public void anImageGivenInTheAddressIsSavedUnderItsType() throws Exception {
        ServiceController<PrivateBrowserDownloadService> running = Robolectric.buildService(PrivateBrowserDownloadService.class).create();
        running.get().startDownload("data:image/svg+xml,<svg xmlns='http://www.w3.org/2000/svg'/>", null, "image/*", null);
        waitForDelayed("the image", () -> shadowOf(running.get()).isStoppedBySelf());
        // The saved name starts with download and ends with the subtype of image/svg+xml, and the
        // filter allows anything between the two.
        File[] saved = downloads.listFiles((folder, name) -> name.startsWith("download") && name.endsWith(".svg+xml"));
        assertEquals(1, saved.length);
        // The file holds the text after the data URI's comma, unchanged.
        assertEquals("<svg xmlns='http://www.w3.org/2000/svg'/>", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        running.destroy();
    }

    @Test
    public void downloadsScreenBrowsesFoldersCreatesOneAndOpensFiles() throws Exception {
        // Old is a folder, README has no extension and report.txt has one. These are the three
        // cases the listing and opening checks need.
        new File(downloads, "Old").mkdirs();
        Files.write(new File(downloads, "Old/notes.txt").toPath(), "n".getBytes());
        Files.write(new File(downloads, "report.txt").toPath(), "r".getBytes());
        Files.write(new File(downloads, "README").toPath(), "x".getBytes());
        // Robolectric's MimeTypeMap has no mappings until some are added, so only txt gets a type
        // and README stays without one.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        click(R.id.menuBtn);
        menu(R.string.S_DOWNLOADS);
        assertTrue(PrivateBrowserFragmentManager.getInstance().getCurrentFragment() instanceof DownloadsFragment);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Folders are listed before files: Old, then README and report.txt.
        assertEquals("Old, README, report.txt", listed());

        // Into a folder and back.
        row(0).performClick();
        idle();
        assertEquals("Old", ((TextView) activity.findViewById(R.id.backTitle)).getText());
        assertEquals("notes.txt", listed());
        activity.findViewById(R.id.backBtn).performClick();
        idle();
        assertEquals(activity.getString(R.string.S_DOWNLOADS), ((TextView) activity.findViewById(R.id.backTitle)).getText());

        // A new folder: a blank name cannot be confirmed.
        activity.findViewById(R.id.fabButton).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.getCustomView().findViewById(R.id.inputField);
        // Spaces alone count as blank, so the confirm button stays disabled.
        name.setText("   ");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        name.setText("Trips");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(new File(downloads, "Trips").isDirectory());
        // The new folder joins the folders ahead of the files, which moves README and report.txt
        // to rows 2 and 3.
        assertEquals("Old, Trips, README, report.txt", listed());

        // A file opens in a viewer; one without a type gets a message instead.
        row(3).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://com.dordezo.privatebrowser.provider/downloads/report.txt", viewer.getDataString());
        assertEquals("text/plain", viewer.getType());
        // This flag gives the viewer read access to the content URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        row(2).performClick();
        // README has no extension, so no type is found for it.
        assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The user answers the system's permission dialog for the storage permission.
     */
    private void answerPermission(int result) {
        // Checks that the activity asked first for the storage permission. It then answers with
        // the same request code so that onRequestPermissionsResult matches the request, and idle
        // lets the work this answer posts run.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        idle();
    }

    private Intent startedDownload() {
        // Drains Robolectric's queue of started services and skips intents with another action.
        // Each intent is taken only once, so a later call sees only newer starts, and null means
        // none was queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (PrivateBrowserDownloadService.START_DOWNLOAD_ACTION.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Waits while the clock runs, so the service's delayed steps happen.
     */
    private void waitForDelayed(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each round runs 100 ms of the main looper's clock before the condition is read, so
            // tasks the service posted with a delay become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private Notification notificationWithText(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first posted notification whose text equals the given one exactly, or null.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        return null;
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // measure(0, 0) passes an UNSPECIFIED spec. With a layout of a fixed 1000 by 2000, the
        // RecyclerView binds its rows, and without that findViewHolderForAdapterPosition gives
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private View row(int position) {
        // A position with no bound holder, such as one outside the laid-out area, would throw
        // NullPointerException here.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String listed() {
        StringBuilder names = new StringBuilder();
        // Joins the title of each row with ", ", for example "Old, README, report.txt". list()
        // lays out again on every call.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) row(i).findViewById(R.id.titleTV)).getText());
        }
        return names.toString();
    }
}
