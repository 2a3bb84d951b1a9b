/*
 * Robolectric tests of a tab's start page that drive the quick-page grid, the bookmark folders,
 * the history list and the picker flow that links them. They use taps, long presses, dialog fields
 * and touch events built by hand, then check both the rows on screen and what RecordAction has
 * stored. The helpers find the current tab's BrowserHomePageFragment, pick a child section
 * fragment by type and read its RecyclerView. Every interaction is followed by idle(), so queued
 * main-looper work such as list refreshes, dialogs and pager moves has run before anything is
 * asserted.
 */
package com.dordezo.privatebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.Unit.BrowserUnit;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.fragments.BookmarksFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserHomePageFragment;
import com.dordezo.privatebrowser.app.fragments.HistoryFragment;
import com.dordezo.privatebrowser.app.fragments.QuickPagesFragment;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The start page of a tab: quick pages, bookmarks in folders and history, each a section of the
 * tab's home page.
 */
public class StartPageTest extends BrowserScreenTest {

    /**
     * The cast throws ClassCastException if the current tab's page is not a start page.
     */
    private BrowserHomePageFragment homePage() {
        return (BrowserHomePageFragment) BrowserTabsManager.getInstance().getCurrentPage();
    }

    /**
     * Returns the first child fragment of the home page that is an instance of the given type. An
     * AssertionError naming the type fails the test when the pager holds no such section.
     */
    private <T extends Fragment> T section(Class<T> type) {
        for (Fragment fragment : homePage().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Reads the section's current view, so the section must still have one: a page that has left
     * the pager has no view, and this call would then throw NullPointerException.
     */
    private static RecyclerView list(Fragment section) {
        return section.getView().findViewById(R.id.recyclerView);
    }

    /**
     * Builds a single event whose down time and event time are both now, with no meta state, and
     * sends it straight to the view instead of through the window. The event comes from the shared
     * pool, so it is recycled once it has been dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Takes the dialog shown most recently, so each call sees the dialog opened by the last step;
     * the cast fails if that dialog is not a MaterialDialog.
     */
    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A null url means the dialog has no address field, as with the folder dialogs, so only the
     * name is set. Setting the text is what lets the dialog re-check whether its positive button
     * is enabled.
     */
    private void fillIn(String name, String url) {
        MaterialDialog dialog = dialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.inputField)).setText(name);
        if (url != null) {
            ((EditText) dialog.getCustomView().findViewById(R.id.urlInput)).setText(url);
        }
    }

    /**
     * Idling after the click lets the dialog's callback finish and the list rebind before the
     * caller reads any rows.
     */
    private void ok() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Orders the stored grid by ordinal and keeps only the titles, so the list can be compared
     * with the on-screen order to prove a rearrangement was saved and not only drawn.
     */
    private static List<String> gridOrder() {
        return RecordAction.getInstance().listGrid().stream().sorted((a, b) -> Long.compare(a.getOrdinal(), b.getOrdinal()))
                .map(Record::getTitle).collect(Collectors.toList());
    }

    /**
     * The tab index selects the pager page: 0 is quick pages, 1 is bookmarks and 2 is history, as
     * the tests below show.
     */
    private void showSection(int position) {
        ((TabLayout) activity.findViewById(R.id.tab_layout_tab)).getTabAt(position).select();
        idle();
    }

    private void tapWhereNoTileIs(RecyclerView grid) {
        // The result is discarded; the call is made only so the grid is laid out before the touch
        // lands.
        shownRows(grid);
        // A y of 15000 pixels lies far below the last row of tiles, so the down/up pair hits the
        // grid itself and no tile.
        touch(grid, MotionEvent.ACTION_DOWN, 10, 15000);
        touch(grid, MotionEvent.ACTION_UP, 10, 15000);
        idle();
    }

    /**
     * Opens the bookmarks' floating menu and taps one of its entries.
     */
    private void fabEntry(BookmarksFragment bookmarks, int id) {
        // The add button expands the menu, and only then is the entry, found by id inside the
        // menu, clicked.
        FloatingActionsMenu fab = (FloatingActionsMenu) bookmarks.getFab();
        fab.getmAddButton().performClick();
        fab.findViewById(id).performClick();
        idle();
    }

    @Test
    public void quickPagesStartWithDefaultsAndAreAddedEditedRearrangedDeletedAndOpened() {
        openBrowser();
        RecyclerView grid = list(section(QuickPagesFragment.class));
        // The nine default tiles, in their stored order.
        assertEquals(List.of("Private Browser", "Tunnel App", "Dordezo Sign", "Small Tunnel", "Office Tunnel",
                "Google", "Facebook", "Yahoo", "LinkedIn"), shownRows(grid));

        // A tap where no tile is offers ways to add one.
        tapWhereNoTileIs(grid);
        assertEquals(List.of("From URL", "From history", "From bookmarks"), menuRows());
        menu(R.string.S_FROM_URL);
        EditText urlInput = dialog().getCustomView().findViewById(R.id.urlInput);
        // Masking with TYPE_MASK_CLASS keeps only the input class, so variation flags on the field
        // do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, urlInput.getInputType() & InputType.TYPE_MASK_CLASS);
        View add = dialog().getActionButton(DialogAction.POSITIVE);
        // An empty name keeps Add disabled; the next case shows that an address without a scheme
        // does too. Only a name together with a full address enables it.
        fillIn("", "https://new.example/");
        assertFalse(add.isEnabled());
        fillIn("New", "new.example");
        assertFalse(add.isEnabled());
        fillIn("New", "https://new.example/");
        assertTrue(add.isEnabled());
        ok();
        // A new tile is appended after the nine defaults, at index 9.
        assertEquals("New", shownRows(grid).get(9));

        grid.getChildAt(9).performLongClick();
        idle();
        menu(R.string.S_EDIT);
        fillIn("Newer", "https://newer.example/");
        ok();
        assertEquals("Newer", shownRows(grid).get(9));
        // The edit reaches the store: record 9 now holds the new address.
        assertEquals("https://newer.example/", RecordAction.getInstance().listGrid().get(9).getURL());

        // Rearrange: the first tile is dragged past the second.
        grid.getChildAt(0).performLongClick();
        idle();
        menu(R.string.S_RELAYOUT);
        shownRows(grid);
        View first = grid.getChildAt(0);
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // The drag is started like a real one: a down at the tile's centre, then a long press
        // while the finger is down.
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        first.performLongClick();
        shownRows(grid);
        // A 1-pixel move starts the drag; the second move goes 1.25 tile widths right, which puts
        // the finger past the second tile's centre so the two swap.
        touch(grid, MotionEvent.ACTION_MOVE, x + 1, y);
        touch(grid, MotionEvent.ACTION_MOVE, x + first.getWidth() * 1.25f, y);
        // The dragged tile keeps its place in the grid while it moves.
        assertEquals(grid.getChildViewHolder(first), grid.findViewHolderForAdapterPosition(1));
        touch(grid, MotionEvent.ACTION_UP, x + first.getWidth() * 1.25f, y);
        idle();
        // After the drop the first two defaults have changed places and the third is where it was.
        assertEquals(List.of("Tunnel App", "Private Browser", "Dordezo Sign"), shownRows(grid).subList(0, 3));
        assertEquals(shownRows(grid), gridOrder());

        // Deleting tile 9 removes it from both the grid and the store, leaving the nine defaults.
        grid.getChildAt(9).performLongClick();
        idle();
        menu(R.string.S_DELETE);
        assertEquals(9, shownRows(grid).size());
        assertEquals(9, RecordAction.getInstance().listGrid().size());

        // Index 5 is the sixth tile, which the swap of the first two did not move; a plain click
        // opens its address in the web view.
        grid.getChildAt(5).performClick();
        idle();
        assertEquals("https://www.google.com/", webView().getUrl());
    }

    @Test
    public void bookmarksLiveInFoldersThatOpenAndAreAddedEditedAndDeletedWithTheirContents() {
        openBrowser();
        showSection(1);
        BookmarksFragment bookmarks = section(BookmarksFragment.class);
        RecyclerView rows = list(bookmarks);
        // Bookmarks are listed by title in alphabetical order, unlike the quick pages.
        List<String> defaults = List.of("Dordezo Sign", "Facebook", "Google", "LinkedIn", "Office Tunnel",
                "Private Browser", "Small Tunnel", "Tunnel App", "Yahoo");
        assertEquals(defaults, shownRows(rows));

        fabEntry(bookmarks, R.id.addFolderBtn);
        View add = dialog().getActionButton(DialogAction.POSITIVE);
        // A name made only of spaces counts as empty, so a folder cannot be added with it.
        fillIn("  ", null);
        assertFalse(add.isEnabled());
        fillIn("Work", null);
        ok();
        // The new folder appears at index 9, after the nine bookmarks.
        assertEquals("Work", shownRows(rows).get(9));

        rows.getChildAt(9).performClick();
        idle();
        assertEquals(List.of(), shownRows(rows));
        assertEquals("Work", ((TextView) bookmarks.getView().findViewById(R.id.currentFolderTV)).getText().toString());
        fabEntry(bookmarks, R.id.fromUrlBtn);
        fillIn("Docs", "https://docs.example/");
        ok();
        fabEntry(bookmarks, R.id.addFolderBtn);
        fillIn("Reports", null);
        ok();
        assertEquals(List.of("Docs", "Reports"), shownRows(rows));
        rows.getChildAt(1).performClick();
        idle();
        fabEntry(bookmarks, R.id.fromUrlBtn);
        fillIn("Q1", "https://reports.example/q1");
        ok();
        assertEquals(List.of("Q1"), shownRows(rows));
        // This becomes visible once the folder shown is two levels deep, here Reports inside Work.
        assertEquals(View.VISIBLE, bookmarks.getView().findViewById(R.id.overFolder).getVisibility());
        // The previous-folder label goes up one level, from Reports back to Work.
        bookmarks.getView().findViewById(R.id.previousFolderTV).performClick();
        idle();
        assertEquals(List.of("Docs", "Reports"), shownRows(rows));
        // Back is used to leave the folder: the root shows its 10 rows again (nine bookmarks and
        // Work) and the activity keeps running.
        activity.onBackPressed();
        idle();
        assertEquals(10, shownRows(rows).size());
        assertFalse(activity.isFinishing());

        // Row 2 is the third bookmark alphabetically. After the rename the list is re-sorted, so
        // the row is found again by its new title.
        rows.getChildAt(2).performLongClick();
        idle();
        menu(R.string.S_EDIT);
        fillIn("Search", "https://www.google.com/");
        ok();
        assertTrue(shownRows(rows).contains("Search"));
        rows.getChildAt(shownRows(rows).indexOf("Search")).performLongClick();
        idle();
        menu(R.string.S_DELETE);
        assertFalse(shownRows(rows).contains("Search"));

        // With one bookmark deleted, the eight remaining bookmarks fill rows 0 to 7, so row 8 is
        // the Work folder.
        rows.getChildAt(8).performLongClick();
        idle();
        menu(R.string.S_EDIT);
        fillIn("Job", null);
        ok();
        assertEquals("Job", shownRows(rows).get(8));
        rows.getChildAt(8).performLongClick();
        idle();
        menu(R.string.S_DELETE);
        // Deleting the renamed folder also removes everything inside it: no folders remain in the
        // store, and only the eight root bookmarks are left, without Docs or Q1.
        assertEquals(8, shownRows(rows).size());
        assertTrue(RecordAction.getInstance().listBookmarkFolders().isEmpty());
        assertEquals(8, RecordAction.getInstance().listBookmarks().size());

        rows.getChildAt(0).performClick();
        idle();
        assertEquals("https://docs.vendor.example", webView().getUrl());
    }

    @Test
    public void historyIsGroupedByDayLoadsMoreOnScrollAndDeletesOneOrAllWithUndo() {
        // Noon of a fixed day in the local zone, so minute offsets of up to 20 minutes stay on the
        // same calendar day.
        long day = LocalDate.of(2024, 5, 10).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (int i = 1; i <= 20; i++) {
            // Pages 1 to 12 fall on that day and pages 13 to 20 a day earlier. Each page is i
            // minutes older, so higher numbers sort lower.
            long time = i <= 12 ? day - i * 60000L : day - 86400000L - i * 60000L;
            RecordAction.getInstance().addHistory(new Record("Page " + i, "https://site.example/" + i, null, time));
        }
        openBrowser();
        showSection(2);
        // The section's button is on the screen: the start page's header does not push it below.
        int[] fab = new int[2];
        activity.findViewById(R.id.fabContainer).getLocationOnScreen(fab);
        assertTrue(fab[1] < activity.getWindow().getDecorView().getHeight());
        HistoryFragment history = section(HistoryFragment.class);
        RecyclerView rows = list(history);
        // The first load shows 15 records plus 2 day titles: one title, pages 1 to 12, a second
        // title, then pages 13 to 15, which gives 17 rows.
        assertEquals(17, rows.getAdapter().getItemCount());
        List<String> shown = shownRows(rows);
        assertEquals("10.05.2024", shown.get(0));
        assertEquals("Page 1", shown.get(1));
        assertEquals("09.05.2024", shown.get(13));
        assertEquals("Page 15", shown.get(16));

        rows.scrollBy(0, 100000);
        idle();
        // Scrolling to the end loads the remaining 5 records: 20 pages plus 2 titles give 22.
        assertEquals(22, rows.getAdapter().getItemCount());

        // A day's title folds its pages away and back.
        rows.getChildAt(0).performClick();
        idle();
        assertEquals("09.05.2024", shownRows(rows).get(1));
        rows.getChildAt(0).performClick();
        idle();
        assertEquals("Page 1", shownRows(rows).get(1));

        // Deleting Page 1 from its row removes it from the store, leaving 19 records.
        rows.getChildAt(1).findViewById(R.id.deleteIV).performClick();
        idle();
        assertEquals("Page 2", shownRows(rows).get(1));
        assertEquals(19, RecordAction.getInstance().listHistory(0, 100).size());

        // Clearing all can be undone; when the message goes, the history is gone.
        history.getFab().performClick();
        idle();
        // Clearing empties the list at once. After undo there are 21 rows (19 pages and 2 titles),
        // and the store still has 19 records because nothing was deleted yet.
        assertEquals(0, rows.getAdapter().getItemCount());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(21, rows.getAdapter().getItemCount());
        assertEquals(19, RecordAction.getInstance().listHistory(0, 100).size());
        history.getFab().performClick();
        // Ten seconds of looper time let the message time out, and only then is the history
        // deleted from the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(RecordAction.getInstance().listHistory(0, 100).isEmpty());
    }

    @Test
    public void anOlderDayLoadedBelowACollapsedDayGetsItsOwnTitle() {
        long day = LocalDate.of(2024, 5, 10).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (int i = 1; i <= 16; i++) {
            // Pages 1 to 15 fill exactly one first load on the same day; page 16 lies two days
            // earlier, so it is not loaded yet.
            RecordAction.getInstance().addHistory(new Record("Page " + i, "https://site.example/" + i, null, i <= 15 ? day - i * 60000L : day - 2 * 86400000L));
        }
        openBrowser();
        showSection(2);
        RecyclerView rows = list(section(HistoryFragment.class));
        // Row 0 is the day's title; folding it leaves a single row, too few to fill the screen,
        // which makes the list load the next page.
        rows.getChildAt(0).performClick();
        idle();
        // The short list loads the next page.
        shownRows(rows);
        idle();
        // Page 16 comes under a new title for its own day, not under the collapsed day before it.
        assertEquals(List.of("10.05.2024", "08.05.2024", "Page 16"), shownRows(rows));
    }

    @Test
    public void historyRowsWithoutAPictureShowThePlaceholderWhenRowsAreReused() {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 12; i++) {
            // Odd pages get a saved picture file and even pages get none, so reused rows alternate
            // between the two kinds.
            String picture = i % 2 == 1 ? "page" + i + ".png" : null;
            if (picture != null) {
                BrowserUnit.bitmap2File(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), picture);
            }
            RecordAction.getInstance().addHistory(new Record("Page " + i, "https://site.example/" + i, picture, now - i * 60000L));
        }
        openBrowser();
        showSection(2);
        RecyclerView rows = list(section(HistoryFragment.class));
        // Forcing a height of 300 pixels keeps only a few rows bound at a time, so scrolling to
        // the end has to reuse row views.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getTop() + 300);
        rows.scrollBy(0, 100000);
        idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> title = texts(rows.getChildAt(i), new ArrayList<>());
            // Only even pages, which have no picture, are checked; the row's first text is its
            // title, for example "Page 4".
            if (title.get(0).startsWith("Page ") && Integer.parseInt(title.get(0).substring(5)) % 2 == 0) {
                Drawable icon = ((ImageView) rows.getChildAt(i).findViewById(R.id.iconIV)).getDrawable();
                // A reused row must not keep an odd page's picture. A null drawable maps to 0,
                // which fails the check, and the title is the failure message.
                assertEquals(title.get(0), R.drawable.no_image_default, icon == null ? 0 : shadowOf(icon).getCreatedFromResId());
            }
        }
    }

    @Test
    public void pickerHandsTheChosenHistoryRecordOrBookmarkToWhatAskedForIt() {
        RecordAction.getInstance().addHistory(new Record("Read later", "https://read.example/", null, System.currentTimeMillis()));
        openBrowser();

        // Pages leaving the pager lose their views, so each list is looked up when used.
        tapWhereNoTileIs(list(section(QuickPagesFragment.class)));
        // Picking from history switches the pager to the history page; tapping a row hands that
        // record over and returns to the quick pages.
        menu(R.string.S_FROM_HISTORY);
        assertEquals(BrowserHomePageFragment.HISTORY_TAB, homePage().getCurrentItem());
        tapRow(HistoryFragment.class, "Read later");
        assertEquals(BrowserHomePageFragment.MAIN_TAB, homePage().getCurrentItem());
        assertEquals("Read later", shownRows(list(section(QuickPagesFragment.class))).get(9));

        tapWhereNoTileIs(list(section(QuickPagesFragment.class)));
        menu(R.string.S_FROM_BOOKMARKS);
        tapRow(BookmarksFragment.class, "Yahoo");
        assertEquals(BrowserHomePageFragment.MAIN_TAB, homePage().getCurrentItem());
        // Picking a bookmark adds a tile even if one with that title exists, so Yahoo now appears
        // twice.
        assertEquals(2, shownRows(list(section(QuickPagesFragment.class))).stream().filter("Yahoo"::equals).count());

        // A bookmark from history goes into the folder shown.
        showSection(1);
        fabEntry(section(BookmarksFragment.class), R.id.fromHistoryBtn);
        assertEquals(BrowserHomePageFragment.HISTORY_TAB, homePage().getCurrentItem());
        tapRow(HistoryFragment.class, "Read later");
        // Bookmarks started the pick, so the pager returns there after the choice instead of to
        // the quick pages.
        assertEquals(BrowserHomePageFragment.BOOKMARKS_TAB, homePage().getCurrentItem());
        assertTrue(shownRows(list(section(BookmarksFragment.class))).contains("Read later"));

        // Back ends a pick with nothing handed on.
        showSection(0);
        tapWhereNoTileIs(list(section(QuickPagesFragment.class)));
        menu(R.string.S_FROM_HISTORY);
        activity.onBackPressed();
        idle();
        assertEquals(BrowserHomePageFragment.MAIN_TAB, homePage().getCurrentItem());

        // Choosing another section ends a pick with nothing handed on; a tap then opens the page.
        showSection(0);
        tapWhereNoTileIs(list(section(QuickPagesFragment.class)));
        menu(R.string.S_FROM_HISTORY);
        // Going to another page ends the pick, so the later tap on a history row opens it in the
        // web view. The grid keeps 11 tiles: the nine defaults plus the two picked ones.
        showSection(0);
        showSection(2);
        tapRow(HistoryFragment.class, "Read later");
        assertEquals(11, RecordAction.getInstance().listGrid().size());
        assertEquals("https://read.example/", webView().getUrl());
    }

    /**
     * The text must be among the rows on screen; the row is found by its position in the shown
     * list.
     */
    private void tapRow(Class<? extends Fragment> section, String text) {
        RecyclerView rows = list(section(section));
        rows.getChildAt(shownRows(rows).indexOf(text)).performClick();
        idle();
    }

    @Test
    public void eachTabKeepsItsOwnStartPageSection() {
        openBrowser();
        showSection(1);
        // The first tab is left on bookmarks. A new tab starts on the quick pages and is then
        // moved to history.
        click(R.id.menuBtn);
        menu(R.string.S_NEW_TAB);
        assertEquals(BrowserHomePageFragment.MAIN_TAB, homePage().getCurrentItem());
        showSection(2);

        // Going back to each tab through the tab list restores the section it was left on.
        deck().get(0).performClick();
        idle();
        assertEquals(BrowserHomePageFragment.BOOKMARKS_TAB, homePage().getCurrentItem());
        deck().get(1).performClick();
        idle();
        assertEquals(BrowserHomePageFragment.HISTORY_TAB, homePage().getCurrentItem());
    }
}
