/*
 * Shows the bookmark tree one folder at a time in a RecyclerView, using a stack of folders as the
 * navigation path, with the current folder on top. onCreateView builds the views, the root folder,
 * the adapter and a floating action menu for adding pages or folders. update() reads the current
 * folder's children from BookmarksManager's folder map, sorts them and refreshes the list and the
 * breadcrumb bar. Clicking a folder pushes it, while back navigation pops it. The fragment is
 * subscribed to UIUpdateManager between onViewCreated and onDestroyView, so changes made elsewhere
 * re-run update().
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.Database.BookmarkRecord;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.HistoryManager;
import com.dordezo.privatebrowser.app.interfaces.HomePageController;
import com.dordezo.privatebrowser.app.interfaces.RecordPicker;
import com.dordezo.privatebrowser.app.interfaces.RecordPickerListener;
import com.dordezo.privatebrowser.app.interfaces.UIUpdateProvider;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.recyclerview.adapters.BookmarksAdapter;
import com.dordezo.privatebrowser.app.recyclerview.item.BookmarkListItem;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.util.ViewPagerSwipeFabAction;
import com.dordezo.privatebrowser.app.views.NpaLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class BookmarksFragment extends PageFragment implements RecordPicker, ViewPagerSwipeFabAction, UIUpdateProvider {

    private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();
    private BookmarksAdapter mAdapter;
    private WebViewController mBrowserController;
    private HomePageController mHomePageController;
    private RecyclerView mRecyclerView;
    /**
     * Navigation path with the root at the bottom and the shown folder on top.
     * returnToPreviousFolder never pops below one entry, and getCurrentFolderID puts the root back
     * if the stack is ever empty.
     */
    private Stack<BookmarkFolder> mFolderStack;
    /**
     * While set, clicking a page hands the record to this listener instead of opening it in the
     * browser.
     */
    private RecordPickerListener mRecordPickerListener;
    private FloatingActionsMenu mFabBtn;
    private BookmarkFolder mRootFolder;
    private List<BookmarkListItem> mItems;
    private LinearLayout mNavigationRlv;
    private TextView mCurrentFolderTV;
    private View mOverFolder;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.bookmarks_fragment);

        mRecyclerView = findViewById(R.id.recyclerView);
        mOverFolder = findViewById(R.id.overFolder);
        mCurrentFolderTV = findViewById(R.id.currentFolderTV);
        mNavigationRlv = findViewById(R.id.navigationRlv);
        TextView mPreviousFolderTV = findViewById(R.id.previousFolderTV);
        RelativeLayout dialogBackgroundRlv = findViewById(R.id.backgroundDarkRlv);
        // Built with ROOT_FOLDER_ID, which update() then uses as its key into BookmarksManager's
        // folder map.
        mRootFolder = new BookmarkFolder(getString(R.string.S_BOOKMARKS), BookmarkFolder.ROOT_FOLDER_ID);
        mRootFolder.setFolderID(BookmarkFolder.ROOT_FOLDER_ID);


        mOverFolder.setOnClickListener((view1 -> returnToPreviousFolder()));
        mPreviousFolderTV.setOnClickListener((view12 -> returnToPreviousFolder()));

        // An existing stack is kept, so recreating the view returns to the folder the user was in
        // rather than to the root.
        if (mFolderStack == null) {
            mFolderStack = new Stack<>();
            mFolderStack.add(mRootFolder);
        }

        // Touching the dark backdrop collapses the menu and returns true, so the touch does not
        // reach the list beneath it.
        dialogBackgroundRlv.setOnTouchListener(((view13, motionEvent) -> {
            mFabBtn.collapse();
            return true;
        }));


        mItems = new ArrayList<>();
        mAdapter = new BookmarksAdapter(mItems);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setBaseOnItemClick(new BookmarksAdapter.OnBookmarkItemClick() {
            @Override
            public void OnLongItemClick(int position) {
                // The long-click menu depends on the record type: folders and pages each get their
                // own menu from the home page controller.
                if (getHomePageController() != null) {
                    BookmarkRecord record = mItems.get(position).getItem();
                    if (record instanceof BookmarkFolder) {
                        getHomePageController().showBookmarkFolderMenu((BookmarkFolder) record);
                    } else if (record instanceof BookmarkItem) {
                        getHomePageController().showBookmarkPageMenu((BookmarkItem) record);
                    }

                }
            }

            @Override
            public void onItemClick(int position) {
                if (getBrowserController() != null) {
                    BookmarkRecord record = mItems.get(position).getItem();
                    LogUtil.v(LOG_TAG, "onItemClick " + position);
                    if (record instanceof BookmarkFolder) {
                        // Entering a folder pushes it and redraws. For example, a stack of [Root]
                        // becomes [Root, Work], and the list then shows the children of Work.
                        mFolderStack.push((BookmarkFolder) record);
                        update();
                    } else if (record instanceof BookmarkItem) {
                        if (mRecordPickerListener != null) {
                            mRecordPickerListener.onRecordPicked((BookmarkItem) record);
                        } else if (getBrowserController() != null) {
                            getBrowserController().showWebPage(((BookmarkItem) record).getURL(), false);
                        }
                    }
                }
            }
        });
        // Inflated without a parent because showFab and getFab return this view to the host, which
        // places it on screen.
        mFabBtn = (FloatingActionsMenu) inflater.inflate(R.layout.fab_list, null);

        // Returning false leaves each touch to the menu's normal handling.
        mFabBtn.setOnTouchListener((v, event) -> false);

        final FloatingActionButton fromHistoryBtn = mFabBtn.findViewById(R.id.fromHistoryBtn);
        fromHistoryBtn.setIcon(R.drawable.ic_history);
        fromHistoryBtn.setSize(FloatingActionButton.SIZE_MINI);
        fromHistoryBtn.setOnClickListener(v -> {
            mFabBtn.collapse();
            if (getHomePageController() != null) {
                // Each add action passes the current folder's ID, so the new record goes into the
                // folder being shown.
                getHomePageController().showBookmarkPagePickerFromHistory(getCurrentFolderID());
            }
        });

        final FloatingActionButton addByUrlBtn = mFabBtn.findViewById(R.id.fromUrlBtn);
        addByUrlBtn.setIcon(R.drawable.ic_link);
        addByUrlBtn.setSize(FloatingActionButton.SIZE_MINI);
        addByUrlBtn.setOnClickListener(v -> {
            mFabBtn.collapse();
            if (getHomePageController() != null) {
                getHomePageController().showBookmarkPagePicker(getCurrentFolderID());
            }
        });

        final FloatingActionButton addFolderBtn = mFabBtn.findViewById(R.id.addFolderBtn);
        addFolderBtn.setIcon(R.drawable.ic_new_folder);
        addFolderBtn.setSize(FloatingActionButton.SIZE_MINI);
        addFolderBtn.setOnClickListener(v -> {
            mFabBtn.collapse();
            if (getHomePageController() != null) {
                getHomePageController().showBookmarkFolderPicker(getCurrentFolderID());
            }
        });

        mFabBtn.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // Adding from history is offered only when the history list has at least one
                // entry.
                if (HistoryManager.getInstance().getHistoryList().isEmpty()) {
                    fromHistoryBtn.setEnabled(false);
                } else {
                    fromHistoryBtn.setEnabled(true);
                }
                // The backdrop is shown while the menu is open, and its touch listener collapses
                // the menu again.
                mBrowserController.toggleDialogBackground(true);
            }

            @Override
            public void onMenuCollapsed() {
                mBrowserController.toggleDialogBackground(false);
            }
        });

        // Runs before the first update(), which reads BookmarksManager's folder map.
        BookmarksManager.getInstance().init();

        showFab();
        update();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.app_name));
        PrivateBrowserApplication.getInstance().trackScreenView(getResources().getString(R.string.bookmarks_screen));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIUpdateManager.getInstance().subscribe(this);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UIUpdateManager.getInstance().unsubscribe(this);
    }

    /**
     * Reads the top of the stack. On an empty stack it pushes the root first, so the result is
     * then ROOT_FOLDER_ID.
     */
    private long getCurrentFolderID() {
        long currentFolderId;
        try {
            currentFolderId = mFolderStack.peek().getFolderID();
        } catch (EmptyStackException e) {
            mFolderStack.add(mRootFolder);
            currentFolderId = mFolderStack.peek().getFolderID();
        }
        return currentFolderId;
    }

    /**
     * Inverted result: true means the fragment is already at the root and did not handle back, so
     * the caller should.
     */
    @Override
    public boolean goBackByStack() {
        return !returnToPreviousFolder();
    }

    private boolean returnToPreviousFolder() {
        // The root is never popped; at the root this returns false and changes nothing.
        if (mFolderStack.size() > 1) {
            mFolderStack.pop();
            update();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        // Closes the menu without animation, so it is not left open while the fragment is paused.
        mFabBtn.collapseImmediately();
        super.onPause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        update();
    }

    @Override
    public void update() {
        LogUtil.v(LOG_TAG, "update");
        // mAdapter is null until onCreateView runs, so update requests that arrive earlier do
        // nothing.
        if (mAdapter != null) {
            // A null set means the folder has no entry in the map. The list is still cleared, so
            // the folder shows as empty.
            HashSet<BookmarkRecord> childsSet = BookmarksManager.getInstance().getFoldersMap().get(getCurrentFolderID());
            mItems.clear();
            if (childsSet != null) {
                List<BookmarkListItem> bookmarkListItems = new ArrayList<>();
                for (BookmarkRecord record : childsSet) {
                    bookmarkListItems.add(new BookmarkListItem(record, record instanceof BookmarkItem ? BookmarkListItem.TYPE.ITEM : BookmarkListItem.TYPE.FOLDER));
                }

                // Sorts by title, ignoring case, casting each record to BookmarkItem or
                // BookmarkFolder according to its type to read the title.
                Collections.sort(bookmarkListItems, (bookmarkListItem, t1) -> (bookmarkListItem.getType() == BookmarkListItem.TYPE.ITEM ? ((BookmarkItem) bookmarkListItem.getItem()).getTitle() : ((BookmarkFolder) bookmarkListItem.getItem()).getTitle())
                        .compareToIgnoreCase((t1.getType() == BookmarkListItem.TYPE.ITEM ? ((BookmarkItem) t1.getItem()).getTitle() : ((BookmarkFolder) t1.getItem()).getTitle())));

                mItems.addAll(bookmarkListItems);
                // Stable sort: pages before folders, keeping the title order within each group
                Collections.sort(mItems, (o1, o2) -> {
                    // Items of the same type compare equal, so the title order from the first sort
                    // holds within each group. For example, [folder "a", page "b", page "c"]
                    // becomes [page "b", page "c", folder "a"].
                    if (o1.getType() == o2.getType()) {
                        return 0;
                    } else {
                        return (o1.getType() == BookmarkListItem.TYPE.ITEM ? -1 : 1);
                    }
                });
            }
            // The whole list was replaced, so the adapter is told the entire data set changed.
            mAdapter.notifyDataSetChanged();
            updateCover();
            // The breadcrumb bar appears only inside a subfolder. The pop and push read the top
            // folder's title and leave the stack unchanged.
            if (mFolderStack.size() > 1) {
                mNavigationRlv.setVisibility(View.VISIBLE);
                BookmarkFolder currentFolder = mFolderStack.pop();
                mCurrentFolderTV.setText(currentFolder.getTitle());
                mFolderStack.push(currentFolder);
            } else {
                mNavigationRlv.setVisibility(View.GONE);
            }
            // The extra link back appears only two or more levels below the root. For example,
            // [Root, Work, Tax] shows it, while [Root, Work] hides it. It calls
            // returnToPreviousFolder, just like the previous-folder text.
            if (mFolderStack.size() > 2) {
                mOverFolder.setVisibility(View.VISIBLE);
            } else {
                mOverFolder.setVisibility(View.GONE);
            }
        }
    }

    public WebViewController getBrowserController() {
        return mBrowserController;
    }

    public void setBrowserController(WebViewController browserController) {
        this.mBrowserController = browserController;
    }

    public HomePageController getHomePageController() {
        return mHomePageController;
    }

    public void setHomePageController(HomePageController mHomePageController) {
        this.mHomePageController = mHomePageController;
    }

    @Override
    public void startRecordPicking(RecordPickerListener listener) {
        // Switches page clicks from opening the page to reporting it to the listener, until
        // stopRecordPicking clears it.
        mRecordPickerListener = listener;
    }

    @Override
    public void stopRecordPicking() {
        mRecordPickerListener = null;
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        super.onConfigurationChanged(orientation);
        update();
    }

    @Override
    public View showFab() {
        // The host may call this before onCreateView has created the menu, so a null menu is
        // skipped and returned as is.
        if (mFabBtn != null) {
            mFabBtn.getmAddButton().show();
        }
        return mFabBtn;
    }

    @Override
    public View hideFab() {
        if (mFabBtn != null) {
            // Collapses before hiding, so the expanded actions do not remain once the main button
            // is hidden.
            mFabBtn.collapseImmediately();
            mFabBtn.getmAddButton().hide();
        }
        return mFabBtn;
    }

    @Override
    public View getFab() {
        // Before onCreateView, the menu is inflated with the application context. onCreateView
        // later assigns a newly inflated menu regardless.
        if (mFabBtn == null) {
            mFabBtn = (FloatingActionsMenu) LayoutInflater.from(PrivateBrowserApplication.getInstance().getApplicationContext()).inflate(R.layout.fab_list, null);
        }
        return mFabBtn;
    }

    @Override
    public void onUpdate() {
        // Updates from UIUpdateManager are applied only while the fragment is attached to an
        // activity.
        if (this.isAdded()) {
            update();
        }

    }
}
