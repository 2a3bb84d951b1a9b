/*
 * JVM tests of what the app persists. They cover RecordAction's per-user SQLite store across
 * closing and reopening, closing while another thread is working, and switching databases between
 * a signed-in user and the temporary store. Further tests cover clearing a cache that holds a file
 * which cannot be deleted, settings and encrypted credentials across rebuilt singletons, and round
 * trips through the SDK stores. Each test starts with launch(). A store is reopened by calling
 * destroy() and then getInstance() again, which works on the same database file.
 */
package com.dordezo.privatebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.encryption.KSDefaultCryptoManager;
import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.security.encryption.CryptoManager;
import com.dordezo.privatebrowser.app.social.AuthCredentials;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The browser store (RecordAction over the per-user SQLite database) and the settings storage.
 */
public class StoreTest extends AppTest {

    @Test
    public void browserStoreKeepsEachKindOfRecordUntilDeletedOrCleared() {
        launch();
        RecordAction store = RecordAction.getInstance();

        BookmarkFolder work = new BookmarkFolder("Work", BookmarkFolder.ROOT_FOLDER_ID);
        assertTrue(store.addBookmarkFolder(work));
        // Adding a folder assigns it a new id above the root id, which later records use as their
        // parent.
        assertTrue(work.getFolderID() > BookmarkFolder.ROOT_FOLDER_ID);
        store.addBookmarkFolder(new BookmarkFolder("Reports", work.getFolderID()));
        store.addBookmark(new BookmarkItem("Docs", "https://docs.example/", null, 0, work.getFolderID()));
        store.addHistory(new Record("Old", "https://old.example/", null, 1000));
        store.addHistory(new Record("New", "https://new.example/", null, 2000));
        store.addGridItem(new Record("Quick", "https://quick.example/", null, 1));
        // The second argument is what getTabsList later returns as the URL, so the saved tab state
        // is read back through getURL.
        store.addTabItem(new Record("https://tab.example/", "saved-state", null, 0));
        store.addDomain("trusted.example");
        store.setValue("LAST_SERVER", "Paris");

        // A new connection to the same file sees everything.
        store.destroy();
        store = RecordAction.getInstance();
        // The folders come back with Work first and Reports second, and Reports keeps Work as its
        // parent.
        assertEquals(work.getFolderID(), store.listBookmarkFolders().get(1).getParentID());
        assertEquals(work.getFolderID(), store.listBookmarks().get(0).getFolderID());
        List<Record> history = store.listHistory(0, RecordAction.LIMIT);
        assertEquals("New", history.get(0).getTitle());
        // History is listed newest first, and its ordinal holds the time given when it was added.
        assertEquals(2000, history.get(0).getOrdinal());
        assertEquals("https://quick.example/", store.listGrid().get(0).getURL());
        assertEquals("saved-state", store.getTabsList().get(0).getURL());
        assertTrue(store.checkDomain("trusted.example"));
        assertEquals("Paris", store.getValue("LAST_SERVER"));
        // A key that was never set reads back as NO_VALUE rather than null.
        assertEquals(RecordAction.NO_VALUE, store.getValue("MISSING"));

        // Bookmarks are deleted by address and history by record; after deleting the newest entry,
        // Old is first.
        store.deleteBookmark("https://docs.example/");
        store.deleteHistory(history.get(0));
        store.deleteDomain("trusted.example");
        assertTrue(store.listBookmarks().isEmpty());
        assertEquals("Old", store.listHistory(0, RecordAction.LIMIT).get(0).getTitle());
        assertFalse(store.checkDomain("trusted.example"));

        // Clearing removes every kind of record, including stored key values such as LAST_SERVER.
        store.clearAll();
        assertTrue(store.listBookmarkFolders().isEmpty());
        assertTrue(store.listHistory(0, RecordAction.LIMIT).isEmpty());
        assertTrue(store.listGrid().isEmpty());
        assertTrue(store.getTabsList().isEmpty());
        assertEquals(RecordAction.NO_VALUE, store.getValue("LAST_SERVER"));
    }

    @Test
    public void closingTheStoreWaitsForTheWorkOfAnotherThread() throws Exception {
        launch();
        RecordAction store = RecordAction.getInstance();
        // The latch makes the main thread call destroy only after the writer holds the store's
        // monitor, so destroy runs while the writer's work is still in progress.
        CountDownLatch inside = new CountDownLatch(1);
        // A one-element array lets the lambda hand its result back to the test thread.
        boolean[] added = new boolean[1];
        // The store's operations hold its lock: this thread is in the middle of its work.
        Thread writer = new Thread(() -> {
            synchronized (store) {
                inside.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // If interrupted, the writer returns without adding, leaving added false so
                    // the test fails.
                    return;
                }
                added[0] = store.addHistory(new Record("Kept", "https://kept.example/", null, 1000));
            }
        });
        writer.start();
        inside.await();
        // As the browser screen does when it stops.
        store.destroy();
        writer.join();
        assertTrue(added[0]);
        // A new connection shows the record written just before the close.
        assertEquals("Kept", RecordAction.getInstance().listHistory(0, RecordAction.LIMIT).get(0).getTitle());
    }

    @Test
    public void eachSignedInUserHasOwnStoreAndSignedOutUseTheTemporaryOne() {
        launch();
        // Signed out, the grid item goes into the temporary store.
        RecordAction.getInstance().addGridItem(new Record("Guest", "https://guest.example/", null, 1));

        AuthManager.getInstance().setupDordeZoAuth("alice@mail.example", "Secret123");
        // Setting the database hash to the signed-in login picks that user's database file.
        ApplicationSettingsManager.getInstance().setDBHash("alice@mail.example");
        // The store is opened again when the app comes back (PrivateBrowserActivity.onStop
        // closes it).
        RecordAction.getInstance().destroy();
        // The reopened store is the user's own, so it does not show the guest's item.
        assertTrue(RecordAction.getInstance().listGrid().isEmpty());
        RecordAction.getInstance().addGridItem(new Record("Alice", "https://alice.example/", null, 1));
        // The user's database file is named after the hash with a ".db" suffix.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(ApplicationSettingsManager.getInstance().getDBHash() + ".db").exists());

        AuthManager.getInstance().clearAuthInfo();
        // Signing out switches back to the temporary store without an explicit destroy, and the
        // guest's item is still there.
        assertEquals("Guest", RecordAction.getInstance().listGrid().get(0).getTitle());
    }

    @Test
    public void clearingTheCacheEndsWhenAFileInItCannotBeDeleted() throws Exception {
        launch();
        File pages = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages");
        pages.mkdirs();
        // A file whose name is no valid UTF-8: Java lists it under another name, so deleting it
        // fails, for root too.
        assertEquals(0, new ProcessBuilder("sh", "-c", "touch \"$0/$(printf '\\377')\"", pages.getPath()).start().waitFor());
        AtomicBoolean ended = new AtomicBoolean();
        try {
            // Only onCompleted ends the wait; an exception report is ignored, so the test passes
            // only if the clear reaches its end.
            ApplicationSettingsManager.getInstance().clearApplicationCache(new AsyncOperationListener<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    ended.set(true);
                }

                @Override
                public void onException(KSException ex) {
                }
            });
            waitFor("the clear's end", ended::get);
        } finally {
            // rm removes the directory from outside Java, because Java cannot delete the file;
            // otherwise the file would stay for later tests.
            new ProcessBuilder("rm", "-r", pages.getPath()).start().waitFor();
        }
    }

    @Test
    public void settingsAndEncryptedCredentialsSurviveARestartOfTheStore() throws Exception {
        launch();
        ApplicationSettingsManager settings = ApplicationSettingsManager.getInstance();
        settings.setLaunched(true);
        settings.saveLastLogin("alice@mail.example");
        settings.saveJSONArrayPreference("queue", new JSONArray("[\"a\",\"b\"]"));
        AuthManager.getInstance().setupDordeZoAuth("alice@mail.example", "Secret123");

        // A new process: the singletons are built again over the same files.
        resetSingletons();
        ApplicationSettingsManager.getInstance().init();
        AuthManager.getInstance().init();

        assertTrue(ApplicationSettingsManager.getInstance().wasLaunched());
        assertEquals("alice@mail.example", ApplicationSettingsManager.getInstance().getLastLogin());
        assertEquals("b", ApplicationSettingsManager.getInstance().getJSONArrayPreference("queue").getString(1));
        AuthCredentials credentials = AuthManager.getInstance().getAuthCredentials();
        assertEquals("alice@mail.example", credentials.getLogin());
        assertEquals("Secret123", credentials.getPassword());

        // The credentials are stored encrypted under the local lock's hash.
        assertFalse(KSPreferencesManager.getInstance().getPreference("AUTH_CREDENTIALS_PREF").contains("Secret123"));
        String lockHash = ApplicationSettingsManager.getInstance().getLocalSecurityHash();
        // With a different lock hash the stored credentials cannot be opened, and
        // getAuthCredentials returns null.
        ApplicationSettingsManager.getInstance().setLocalBundleHash("another-lock");
        assertNull(AuthManager.getInstance().getAuthCredentials());

        // Re-keying from a hash that does not open them leaves them as they were.
        CryptoManager.reinitCredentials("another-lock", "a-new-lock", RuntimeEnvironment.getApplication());
        // Setting the original hash back makes them readable again, which shows the failed re-key
        // left them as they were.
        ApplicationSettingsManager.getInstance().setLocalBundleHash(lockHash);
        assertEquals("Secret123", AuthManager.getInstance().getAuthCredentials().getPassword());
    }

    @Test
    public void sdkStoresGiveBackWhatTheyKeep() throws Exception {
        launch();
        KSPreferencesManager preferences = KSPreferencesManager.getInstance();
        preferences.savePreferenceMultiProcess("note", "one line");
        assertEquals("one line", preferences.getPreferenceMultiProcess("note"));

        KSDefaultCryptoManager crypto = new KSDefaultCryptoManager();
        // The default crypto manager decrypts what it encrypted back to the same text.
        assertEquals("Secret123", crypto.decrypt(crypto.encrypt("Secret123")));

        // The CA bundle (not in this build's assets) that could not be copied is not handed out
        // empty on a later call.
        UrlRotator.installCABundle(RuntimeEnvironment.getApplication());
        String bundle = UrlRotator.installCABundle(RuntimeEnvironment.getApplication());
        // The second call returns either null or the path of a file that is not empty.
        assertTrue(bundle == null || new File(bundle).length() > 0);
    }
}
