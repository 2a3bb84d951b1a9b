/*
 * Shows the stored quick pages as a four-column grid and lets the user reorder them by dragging.
 * update() loads records from QuickPagesManager, copies saved icon filenames over from the
 * previous list, sorts by ordinal and refreshes the adapter; it runs when the view is created and
 * again whenever UIUpdateManager calls onUpdate. startRelayout() opens drag mode and
 * stopRelayout() closes it, writing every item back to QuickPagesManager. The ItemTouchHelper
 * callback renumbers ordinals on each move and calls stopRelayout when a drag ends. A tap opens
 * the page through the WebViewController and a long tap asks the HomePageController for a menu.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.interfaces.HomePageController;
import com.dordezo.privatebrowser.app.interfaces.OnNoItemClickListener;
import com.dordezo.privatebrowser.app.interfaces.UIUpdateProvider;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.recyclerview.ClickableRecyclerView;
import com.dordezo.privatebrowser.app.recyclerview.adapters.QuickPagesAdapter;
import com.dordezo.privatebrowser.app.recyclerview.item.QuickPageItem;
import com.dordezo.privatebrowser.app.recyclerview.utils.SpacesItemDecoration;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuickPagesFragment extends PageFragment
        implements UIUpdateProvider, QuickPagesAdapter.OnQuickPageItemClick {

    private final static String LOG_TAG = QuickPagesFragment.class.getSimpleName();

    /**
     * The adapter is built on this same list instance in initView, so update() refills it in place
     * with clear/add instead of assigning a new list, which would leave the adapter showing stale
     * items.
     */
    private ArrayList<QuickPageItem> mItems = new ArrayList<>();

    private ClickableRecyclerView mRecyclerView;
    private QuickPagesAdapter mAdapter;
    /**
     * True between startRelayout and stopRelayout; it is exposed through isDragAndDropMode, and
     * while it is set a back press only ends the mode.
     */
    private boolean mDragAndDropMode = false;

    private OnNoItemClickListener noItemClickListener;

    private WebViewController browserController;
    private HomePageController homePageController;

    private RelayoutListener relayoutListener;

    /**
     * Long-press drag and swipe are both disabled, so a drag starts only when a caller starts it
     * explicitly on this helper, which getItemTouchHelper exposes.
     */
    private ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            LogUtil.i(LOG_TAG, "mItemTouchHelper getMovementFlags");
            // All four directions are allowed because items in a grid can move sideways as well as
            // between rows.
            int dragFlags = ItemTouchHelper.START|ItemTouchHelper.UP|ItemTouchHelper.END|ItemTouchHelper.DOWN;
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            LogUtil.i(LOG_TAG, "mItemTouchHelper onMove");
            // The list is rotated so it matches notifyItemMoved. With A B C D, dragging 0 to 2
            // rotates [A,B,C] by -1 to give B C A D. Dragging 2 to 0 rotates [A,B,C] by 1 to give
            // C A B D.
            int draggedItemPosition = viewHolder.getAdapterPosition();
            int targetItemPosition = target.getAdapterPosition();
            if (draggedItemPosition <= targetItemPosition) {
                Collections.rotate(mItems.subList(draggedItemPosition, targetItemPosition + 1), -1);
            } else {
                Collections.rotate(mItems.subList(targetItemPosition, draggedItemPosition + 1), 1);
            }

            // Ordinals are reset to list indices so the new order survives when stopRelayout saves
            // the items and update() sorts them again.
            for (int i = 0; i < mItems.size(); i++) {
                mItems.get(i).getItem().setOrdinal(i);
            }

            if (mAdapter != null) {
                mAdapter.notifyItemMoved(draggedItemPosition, targetItemPosition);
            }

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // clearView runs when a drag interaction finishes, even if nothing moved, so each
            // finished drag ends drag mode and saves the order.
            stopRelayout();
        }

    });
    /**
     * Sorts by ascending ordinal. Collections.sort is stable, so items with equal ordinals keep
     * the order the manager returned them in.
     */
    private Comparator<QuickPageItem> gridItemComparator = (o1, o2) -> {
        if (o1.getItem().getOrdinal() < o2.getItem().getOrdinal()) {
            return -1;
        } else if (o1.getItem().getOrdinal() > o2.getItem().getOrdinal()) {
            return 1;
        } else {
            return 0;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View mainView = setContentView(R.layout.quick_pages_fragment);

        mRecyclerView = mainView.findViewById(R.id.recyclerView);
        // Taps on empty grid space go to noItemClickListener, which has no null check here, so
        // setNoItemClickListener must be called before such a tap happens.
        mRecyclerView.setOnNoChildClickListener(() -> noItemClickListener.onNoItemClick());

        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.quick_pages_ver_spaces), getResources().getDimensionPixelSize(R.dimen.quick_pages_hor_spaces)));

        // initPage must run before update() because initView creates the adapter that update()
        // then notifies.
        initPage();
        update();
        return mainView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pairs with the unsubscribe in onDestroyView so a destroyed view no longer receives
        // update calls.
        UIUpdateManager.getInstance().subscribe(this);
    }

    @Override
    public void onDestroyView() {
        UIUpdateManager.getInstance().unsubscribe(this);
        // If the view is torn down in the middle of a drag, stopping here still saves the new
        // ordinals and notifies the relayout listener.
        if (mDragAndDropMode) {
            stopRelayout();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.app_name));
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        LogUtil.v(LOG_TAG, "onConfigurationChanged");
    }

    @Override
    public void update() {

        if (mItems != null) {
            List<Record> records = QuickPagesManager.getInstance().getQuickPages();

            // This must run before mItems.clear(), because getSavedIcon reads the filenames from
            // the previous items.
            for (Record model : records) {
                getSavedIcon(model);
            }

            mItems.clear();
            for (Record model : records) {
                mItems.add(new QuickPageItem(model));
            }

            Collections.sort(mItems, gridItemComparator);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        post(this::updateCover);
    }

    public void startRelayout() {
        LogUtil.v(LOG_TAG, "startRelayout");
        if (relayoutListener != null) relayoutListener.onStarted();
        mDragAndDropMode = true;
        if (mAdapter != null) {
            mAdapter.setAnimationEnabled(true);
        }
    }

    public void stopRelayout() {
        LogUtil.v(LOG_TAG, "stopRelayout");
        mDragAndDropMode = false;

        // Every item is saved, not only the moved ones, because onMove can renumber the ordinals
        // of the whole list.
        for (QuickPageItem item : mItems) {
            QuickPagesManager.getInstance().updateQuickPage(item.getItem());
        }

        if (mAdapter != null) {
            mAdapter.setAnimationEnabled(false);
        }
        if (relayoutListener != null) relayoutListener.onFinished();
    }

    @Override
    public boolean goBackByStack() {
        // While dragging, the first back press only leaves drag mode and does not reach the
        // superclass.
        if (mDragAndDropMode) {
            stopRelayout();
            return false;
        } else {
            return super.goBackByStack();
        }
    }

    @Override
    public void onUpdate() {
        update();
    }

    public void initPage() {
        LogUtil.v(LOG_TAG, "initPage");

        updateCover();

        initPages();
        initView();
    }

    private void initPages() {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
    }

    public void setNoItemClickListener(OnNoItemClickListener noItemClickListener) {
        this.noItemClickListener = noItemClickListener;
    }

    private void initView() {
        // After the short animation delay the browser progress is set to 100.
        mRecyclerView.postDelayed(() -> {
            if (getBrowserController() != null) {
                getBrowserController().updateProgress(100);
            }
        }, ViewUnit.shortAnimTime);
        mAdapter = new QuickPagesAdapter(getContext(), mItems);
        mAdapter.setBaseOnItemClick(this);

        // Four columns; the item spacing comes from the SpacesItemDecoration added in
        // onCreateView.
        mRecyclerView.setLayoutManager(new NpaGridLayoutManager(getContext(), 4));
        mRecyclerView.setAdapter(mAdapter);
    }

    private void getSavedIcon(Record model) {
        // Items are matched by URL equality, and the old item's URL must be non-null. If several
        // old items share a URL, the last match supplies the filename.
        for (QuickPageItem item : mItems) {
            if (item.getItem().getURL().equals(model.getURL())) {
                model.setFilename(item.getItem().getFilename());
            }
        }
    }

    public void setHomePageController(HomePageController homePageController) {
        this.homePageController = homePageController;
    }

    public HomePageController getHomePageController() {
        return homePageController;
    }

    public WebViewController getBrowserController() {
        return browserController;
    }

    public void setBrowserController(WebViewController webViewController) {
        this.browserController = webViewController;
    }


    @Override
    public void OnLongItemClick(int position) {
        if (getHomePageController() != null) {
            // The position indexes mItems directly, which is valid because the adapter is built on
            // the same list.
            QuickPageItem item = mItems.get(position);
            getHomePageController().showQuickPageMenu(item.getItem());
        }
    }

    @Override
    public boolean isDragAndDropMode() {
        return mDragAndDropMode;
    }

    @Override
    public ItemTouchHelper getItemTouchHelper() {
        return mItemTouchHelper;
    }

    @Override
    public void onItemClick(int position) {
        if (getBrowserController() != null) {
            QuickPageItem item = mItems.get(position);
            getBrowserController().showWebPage(item.getItem().getURL(), false);
        }
    }

    public void setRelayoutListener(RelayoutListener relayoutListener) {
        this.relayoutListener = relayoutListener;
    }

    @Override
    public boolean isNestedFragment() {
        return true;
    }

    public interface RelayoutListener {
        void onStarted();
        void onFinished();
    }
}
