/*
 * Shows browsing history as a list grouped by day, with a title row before each day that can
 * collapse or expand that day's records. Records come from HistoryManager: update rebuilds
 * everything from getHistoryList, and an endless scroll listener appends pages from loadMore. Both
 * paths go through insertItems. It files each record into mSectionItems by date key, keeps one
 * SectionTitleItem per key in mSectionTitles, and rebuilds the flat mItems list the adapter draws
 * from, so the three collections must change together. A floating button clears all history behind
 * an undo snackbar, and UIUpdateManager notifications trigger a reload while the view exists.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.browser.HistoryManager;
import com.dordezo.privatebrowser.app.interfaces.RecordPicker;
import com.dordezo.privatebrowser.app.interfaces.RecordPickerListener;
import com.dordezo.privatebrowser.app.interfaces.UIUpdateProvider;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.recyclerview.adapters.HistoryAdapter;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;
import com.dordezo.privatebrowser.app.recyclerview.item.HistoryItem;
import com.dordezo.privatebrowser.app.recyclerview.item.SectionTitleItem;
import com.dordezo.privatebrowser.app.recyclerview.utils.EndlessRecyclerViewScrollListener;
import com.dordezo.privatebrowser.app.recyclerview.utils.SwipeToDeleteCallback;
import com.dordezo.privatebrowser.app.util.DateConverter;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.util.ViewPagerSwipeFabAction;
import com.dordezo.privatebrowser.app.views.NpaLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HistoryFragment extends PageFragment implements RecordPicker, ViewPagerSwipeFabAction, UIUpdateProvider, HistoryAdapter.OnHistoryItemClick {
    private static final String LOG_TAG = HistoryFragment.class.getSimpleName();
    private WebViewController browserController;
    private FloatingActionButton fabBtn;
    private RecordPickerListener recordPickerListener;
    private EndlessRecyclerViewScrollListener mEndlessRecyclerViewScrollListener;


    private RecyclerView recyclerView;
    private HistoryAdapter adapter;

    /**
     * Flat list the adapter renders, mixing HistoryItem and SectionTitleItem rows. Positions
     * passed to the click callbacks index into it.
     */
    private List<BaseRecyclerViewItem> mItems = new ArrayList<>();
    /**
     * Every loaded item per day key, including items of collapsed days, used to refill a section
     * when it is expanded.
     */
    private Map<String, ArrayList<HistoryItem>> mSectionItems = new HashMap<>();
    /**
     * One title per day key. Its expanded flag decides whether that day's items enter mItems.
     */
    private Map<String, SectionTitleItem> mSectionTitles = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.history_fragment);
        recyclerView = findViewById(R.id.recyclerView);

        adapter = new HistoryAdapter(mItems);
        adapter.setBaseOnItemClick(this);
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback<>(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        mEndlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                List<Record> list = HistoryManager.getInstance().loadMore();
                // An empty page means no more history, so the listener is removed and no further
                // pages are requested.
                if (list.isEmpty()) {
                    recyclerView.removeOnScrollListener(mEndlessRecyclerViewScrollListener);
                } else {
                    // The insert is posted because RecyclerView warns against adapter
                    // notifications made from inside a scroll callback.
                    recyclerView.post(() -> HistoryFragment.this.insertItems(list));
                }
            }
        };
        recyclerView.addOnScrollListener(mEndlessRecyclerViewScrollListener);

        fabBtn = (FloatingActionButton) inflater.inflate(R.layout.history_fab, null);
        fabBtn.setOnClickListener(v -> {
            deleteAllHistory();
            hideFab();
        });

        // Fills the list initially. update returns early while adapter is null, so this call must
        // follow the adapter setup above.
        update();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIUpdateManager.getInstance().subscribe(this);
    }

    /**
     * Empties only the displayed list at first. The stored history is cleared later, when the
     * snackbar is dismissed by timeout, swipe or similar. Tapping the action instead reloads the
     * list through update.
     */
    private void deleteAllHistory() {
        mItems.clear();
        adapter.notifyDataSetChanged();
        // Without a live activity no snackbar is shown, so the list stays empty on screen but
        // nothing is deleted.
        if (getActivity() != null && !getActivity().isFinishing()) {
            showHistoryRemovedSnackbar(v -> {
                showFab();
                update();
            }, new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // An undo tap reports DISMISS_EVENT_ACTION, and a dismiss from code reports
                    // DISMISS_EVENT_MANUAL. Both leave the stored history intact.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION
                            && event != Snackbar.Callback.DISMISS_EVENT_MANUAL) {
                        LogUtil.v(LOG_TAG, "clearAllHistory");
                        HistoryManager.getInstance().clearAllHistory();
                        update();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.v(LOG_TAG, "onResume");
        updateTitle(getString(R.string.app_name));

        PrivateBrowserApplication.getInstance().trackScreenView(getResources().getString(R.string.history_screen));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UIUpdateManager.getInstance().unsubscribe(this);
    }

    /**
     * Synchronized with insertItems on the fragment, so a rebuild and an appended page cannot
     * interleave their edits. Clearing mSectionTitles discards each title and its expanded flag,
     * and new titles are created on the insert that follows.
     */
    synchronized public void update() {
        LogUtil.v(LOG_TAG, "update");
        if (adapter == null) return;

        mItems.clear();
        mSectionItems.clear();
        mSectionTitles.clear();
        List<Record> list = HistoryManager.getInstance().getHistoryList();
        insertItems(list);
    }

    private synchronized void insertItems(List<Record> list) {
        LogUtil.v(LOG_TAG, "insertItems " + list.size());
        for (Record item : list) {
            HistoryItem historyItem = new HistoryItem(item);
            // Records are grouped by the date string of their ordinal. The same ordinal serves as
            // the sort time.
            String key = DateConverter.getDateDefault(historyItem.getItem().getOrdinal());
            if (!mSectionItems.containsKey(key)) {
                mSectionItems.put(key, new ArrayList<>());
            }
            if (!mSectionTitles.containsKey(key)) {
                // The title's time is one more than the ordinal of the first record seen for that
                // day, so in the newest-first sort it lands just before that record.
                mSectionTitles.put(key, new SectionTitleItem(DateConverter.getDateDefault(historyItem.getItem().getOrdinal()), historyItem.getItem().getOrdinal() + 1));
            }
            mSectionItems.get(key).add(historyItem);
            // Items of a collapsed day stay in mSectionItems but are left out of the visible list.
            if (mSectionTitles.get(key).isExpanded()) {
                mItems.add(historyItem);
            }
        }
        // Button visibility is decided from the records alone, before any title is inserted.
        if (mItems.isEmpty()) {
            fabBtn.hide();
        } else {
            fabBtn.show();
        }


        // Sorts newest first, by ordinal for items and by stored time for titles. Titles already
        // in mItems from earlier pages take part in the sort as well.
        Collections.sort(mItems, (o1, o2) -> {
            long t1 = o1.getClass().equals(HistoryItem.class) ? ((HistoryItem) o1).getItem().getOrdinal() :
                    ((SectionTitleItem) o1).getTimems();
            long t2 = o2.getClass().equals(HistoryItem.class) ? ((HistoryItem) o2).getItem().getOrdinal() :
                    ((SectionTitleItem) o2).getTimems();
            return Long.compare(t2, t1);
        });

        // Example: records A and B from one day and C from an earlier day sort to [A, B, C]. This
        // step makes [T1, A, B, C], and the loop below inserts T2 between B and C, giving [T1, A,
        // B, T2, C].
        if (!mItems.isEmpty() && !mItems.get(0).getClass().equals(SectionTitleItem.class)) {
            String key = DateConverter.getDateDefault(((HistoryItem) mItems.get(0)).getItem().getOrdinal());
            mItems.add(0, mSectionTitles.get(key));
        }
        // The size is re-read each pass because titles are inserted during the loop. Pairs that
        // end in a title, or start with an expanded day's title, are skipped, so titles already
        // present are not added twice. A collapsed day's title shows none of its items, so an item
        // after it starts another day.
        for (int i = 0; i < mItems.size() - 1; i++) {
            BaseRecyclerViewItem o1 = mItems.get(i);
            BaseRecyclerViewItem o2 = mItems.get(i + 1);
            if (o2.getClass() == SectionTitleItem.class
                    || o1.getClass() == SectionTitleItem.class && ((SectionTitleItem) o1).isExpanded()) {
                continue;
            }
            if (o1.getClass() == SectionTitleItem.class || !DateConverter.sameDay(((HistoryItem) o1).getItem().getOrdinal(),
                    ((HistoryItem) o2).getItem().getOrdinal())) {
                // The key comes from o2, so the inserted title is the later row's day.
                String key = DateConverter.getDateDefault(((HistoryItem) o2).getItem().getOrdinal());
                mItems.add(i + 1, mSectionTitles.get(key));
            }
        }

        LogUtil.v(LOG_TAG, "insertItems total size mItems " + mItems.size());
        // The whole list is refreshed, because sorting can move rows anywhere.
        adapter.notifyDataSetChanged();
    }

    public WebViewController getBrowserController() {
        return browserController;
    }

    public void setBrowserController(WebViewController browserController) {
        this.browserController = browserController;
    }

    @Override
    public void startRecordPicking(RecordPickerListener callback) {
        recordPickerListener = callback;
    }

    @Override
    public void stopRecordPicking() {
        recordPickerListener = null;
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        super.onConfigurationChanged(orientation);
        showFab();
    }

    @Override
    public View showFab() {
        if (fabBtn != null) {
            if (mItems != null && !mItems.isEmpty()) {
                fabBtn.show();
            } else {
                fabBtn.hide();
            }
            // Raises the button's parent above sibling views. This is skipped while the button is
            // not attached.
            if (fabBtn.getParent() != null)
                ((View) fabBtn.getParent()).bringToFront();
        }
        return fabBtn;
    }

    @Override
    public View hideFab() {
        if (fabBtn != null) fabBtn.hide();
        return fabBtn;
    }

    @Override
    public View getFab() {
        // This can run before onCreateView, in which case the button is inflated with the
        // application context. onCreateView later assigns a newly inflated button.
        if (fabBtn == null) {
            fabBtn = (FloatingActionButton) LayoutInflater.from(PrivateBrowserApplication.getInstance().getApplicationContext())
                    .inflate(R.layout.history_fab, null);
        }
        return fabBtn;
    }

    @Override
    public void onUpdate() {
        LogUtil.v(LOG_TAG, "onUpdate");
        HistoryManager.getInstance().clearUIHistory();
        update();
    }

    @Override
    public void OnDeleteClick(int position) {
        // The position must hold a HistoryItem, because a title would fail the cast. The list is
        // then rebuilt, which also recreates every title.
        HistoryManager.getInstance().removeHistoryItem(((HistoryItem) mItems.get(position)).getItem());
        update();
    }

    @Override
    public void onItemClick(int position) {
        BaseRecyclerViewItem item = mItems.get(position);
        if (item.getClass() == HistoryItem.class) {
            Record record = ((HistoryItem) item).getItem();
            if (record != null) {
                // An active record picker takes the record instead of the browser opening it. With
                // neither set, the click does nothing.
                if (recordPickerListener != null) {
                    recordPickerListener.onRecordPicked(record);
                } else if (getBrowserController() != null)
                    getBrowserController().showWebPage(record.getURL(), false);
            }

        } else if (item.getClass() == SectionTitleItem.class) {
            boolean expanded = ((SectionTitleItem) item).isExpanded();
            if (expanded) {
                collapseSection(position);
            } else {
                expandSection(position);
            }
        }
    }

    /**
     * Reinserts the day's cached items right after its title, in the order they were loaded,
     * without sorting. The key is recomputed from the title's time, which is one past its first
     * record's ordinal.
     */
    private void expandSection(int position) {
        SectionTitleItem titleItem = (SectionTitleItem) mItems.get(position);
        titleItem.setExpanded(true);
        String key = DateConverter.getDateDefault(titleItem.getTimems());
        if (mSectionItems.containsKey(key) && mSectionItems.get(key) != null) {
            mItems.addAll(position + 1, Objects.requireNonNull(mSectionItems.get(key)));
            adapter.notifyItemRangeInserted(position + 1, Objects.requireNonNull(mSectionItems.get(key)).size());
        }
    }

    private void collapseSection(int position) {
        SectionTitleItem titleItem = (SectionTitleItem) mItems.get(position);
        titleItem.setExpanded(false);
        int endPosition = position + 1;
        int count = 0;
        // endPosition stays fixed because each removal shifts the next row into it. Removal stops
        // at the next title or at the end of the list. Example: a title at 3 with four items
        // removes index 4 four times and notifies range (4, 4).
        while (endPosition < mItems.size() && mItems.get(endPosition).getClass() == HistoryItem.class) {
            mItems.remove(endPosition);
            count++;
        }
        adapter.notifyItemRangeRemoved(endPosition, count);
    }
}
