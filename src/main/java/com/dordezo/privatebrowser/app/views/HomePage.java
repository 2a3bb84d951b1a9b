/*
 * Hosts the start page as a pager of three tabs, quick pages, bookmarks and history, and keeps the
 * tab strip, the pager and a floating action button area in step. init() looks up the views,
 * creates the fragments and ties tab clicks and pager swipes together, so it must run before
 * update, startRelayout, the pick methods or initFab. The grid listener and home page controller
 * are read while init creates the fragments, so they need to be set first. A record pick moves to
 * the bookmarks or history page and locks swiping; picking or cancelling returns to the page that
 * was open before.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appeaser.deckview.utilities.OutsideDrawProvider;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.View.NinjaRelativeLayout;
import com.dordezo.privatebrowser.View.NonSwipeableViewPager;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.fragments.BookmarksFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserHomePageFragment;
import com.dordezo.privatebrowser.app.fragments.HistoryFragment;
import com.dordezo.privatebrowser.app.fragments.PageFragment;
import com.dordezo.privatebrowser.app.fragments.QuickPagesFragment;
import com.dordezo.privatebrowser.app.interfaces.OnNoItemClickListener;
import com.dordezo.privatebrowser.app.interfaces.PageListener;
import com.dordezo.privatebrowser.app.interfaces.RecordPicker;
import com.dordezo.privatebrowser.app.interfaces.RecordPickerListener;
import com.dordezo.privatebrowser.app.util.ViewPagerSwipeFabAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Page title and cover changes are passed to the browser controller through the overrides of
 * setAlbumTitle and setAlbumCover.
 */
public class HomePage extends NinjaRelativeLayout implements OutsideDrawProvider {

    private static final String LOG_TAG = HomePage.class.getSimpleName();

    private NonSwipeableViewPager viewPager;
    private PagerAdapter adapter;
    private TabLayout tabLayout;
    private QuickPageBottomMenu bottomSheetMenu;

    /**
     * Order defines page positions: 0 quick pages, 1 bookmarks, 2 history. The adapter holds this
     * same list, so changes here reach the pager once notifyDataSetChanged is called.
     */
    private ArrayList<PageFragment> items = new ArrayList<>();
    private QuickPagesFragment quickPagesFragment;
    private BookmarksFragment bookmarksFragment;
    private HistoryFragment historyFragment;
    private BrowserHomePageFragment homePageController;

    /**
     * Non-null only while a pick is in progress; onTabSelected and goBackByStack check it to
     * cancel the pick.
     */
    private RecordPicker recordPicker;
    /**
     * Page that was open when a pick began, restored by onRecordReceived.
     */
    private int pickerCurrentItemNum;

    private ViewGroup fabContainer;

    private OnNoItemClickListener gridLongClickListener;

    public HomePage(Context context) {
        super(context);
    }

    public HomePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGridLongClickListener(OnNoItemClickListener listener) {
        gridLongClickListener = listener;
    }

    public static HomePage build(LayoutInflater inflater) {
        // With no parent passed, the caller attaches the view; the cast requires the root of
        // R.layout.home to be a HomePage.
        return (HomePage) inflater.inflate(R.layout.home, null, false);
    }

    public void initFab() {
        // The container is looked up lazily, since initFab can be reached before init has stored
        // it.
        if (fabContainer == null) {
            fabContainer = findViewById(R.id.fabContainer);
            ViewCompat.setElevation(fabContainer, 3);
        }

        try {
            // The current fragment supplies its own button. A fragment that is not a
            // ViewPagerSwipeFabAction, no current fragment, or an out-of-range page ends in the
            // catch below, leaving no button shown.
            View childView = BrowserFragment.addView(fabContainer, ((ViewPagerSwipeFabAction) getCurrentFragment()).getFab());

            // Posting to the added view delays showFab until the view is in the layout, and it
            // reads the current fragment again at that moment.
            childView.post(() -> {
                try {
                    ((ViewPagerSwipeFabAction) getCurrentFragment()).showFab();
                } catch (ClassCastException | NullPointerException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            });
        } catch (ClassCastException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void init(Context context, View view, FragmentManager fragmentManager) {
        LogUtil.v(LOG_TAG, "init");

        setAlbumTitle(context.getString(R.string.S_START_PAGE));

        // On tablets the tab strip is part of this layout; otherwise it is in the view the caller
        // passes in.
        if (ViewUnit.isTablet()) {
            tabLayout = findViewById(R.id.tab_layout_tab);
        } else {
            tabLayout = view.findViewById(R.id.tab_layout_tab);
        }

        // Each early return leaves later fields unset, so the pager and fragments exist only when
        // all three views are found.
        if (tabLayout == null) {
            return;
        }

        tabLayout.setTabTextColors(getResources().getColor(R.color.home_tab_text_unselected), getResources().getColor(R.color.home_tab_text_selected));
        tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.home_tab_indicator));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                LogUtil.v(LOG_TAG, "onTabSelected " + tab.getText());
                // Changing tabs cancels any pick in progress by passing a null listener. The pick
                // methods switch pages before setting recordPicker, so their own page change does
                // not cancel the new pick.
                if (HomePage.this.recordPicker != null) {
                    onRecordReceived(null, null);
                }

                updateColors(tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
            }

            public void onTabUnselected(TabLayout.Tab tab) {
                LogUtil.v(LOG_TAG, "onTabUnselected " + tab.getText());
            }

            public void onTabReselected(TabLayout.Tab tab) {
                LogUtil.v(LOG_TAG, "onTabReselected " + tab.getText());
            }

            private void updateColors(int position) {
                // Colors the text of tab i by the i-th TextView found, so it relies on the
                // depth-first search order matching the tab order.
                List<TextView> listOfTv = getChildTextViews(tabLayout);

                for (int i = 0; i < listOfTv.size(); i++) {
                    if (i == position) {
                        listOfTv.get(i).setTextColor(getResources().getColor(R.color.home_tab_text_selected));
                    } else {
                        listOfTv.get(i).setTextColor(getResources().getColor(R.color.home_tab_text_unselected));
                    }
                }
            }
        });

        fabContainer = findViewById(R.id.fabContainer);

        if (fabContainer == null) {
            return;
        }

        ViewCompat.setElevation(fabContainer, 8);
        fabContainer.bringToFront();

        viewPager =  findViewById(R.id.pager);

        if (viewPager == null) {
            return;
        }

        // Forwarding every pager event to the stock listener keeps the selected tab following
        // swipes as well as direct page changes.
        final TabLayout.TabLayoutOnPageChangeListener nativeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                nativeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                nativeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                try {
                    // Both list fragments hide their buttons while the pager moves, and once it is
                    // idle the button for the new page is added.
                    if (state != ViewPager.SCROLL_STATE_IDLE) {
                        bookmarksFragment.hideFab();
                        historyFragment.hideFab();
                    } else {
                        initFab();
                    }

                } catch (ClassCastException e) {
                    //nothing
                }

                nativeListener.onPageScrollStateChanged(state);
            }
        });

        PageListener pageListener = new PageListener() {
            @Override
            public void onPageCoverChanged(Bitmap cover) {
                setAlbumCover(cover);
            }

            @Override
            public void onPageTitleChanged(String title) {
                setAlbumTitle(title);
            }
        };

        quickPagesFragment = new QuickPagesFragment();
        quickPagesFragment.setNoItemClickListener(gridLongClickListener);
        // The pager cannot be swiped while the quick pages grid is being rearranged.
        quickPagesFragment.setRelayoutListener(new QuickPagesFragment.RelayoutListener() {
            @Override
            public void onStarted() {
                disallowScrolling();
            }

            @Override
            public void onFinished() {
                allowScrolling();
            }
        });
        quickPagesFragment.setPageListener(pageListener);
        quickPagesFragment.setBrowserController(getBrowserController());
        quickPagesFragment.setHomePageController(getHomePageController());

        bookmarksFragment = new BookmarksFragment();
        bookmarksFragment.setBrowserController(getBrowserController());
        bookmarksFragment.setHomePageController(getHomePageController());
        bookmarksFragment.setPageListener(pageListener);

        historyFragment = new HistoryFragment();
        historyFragment.setBrowserController(getBrowserController());

        tabLayout.removeAllTabs();

        // Tabs, adapter and page list are built only when items is empty, which holds on the first
        // init and after clear(). The tab order matches the order of the items added below.
        if (items.isEmpty()) {
            tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.S_START_PAGE).toUpperCase()));
            tabLayout.addTab(tabLayout.newTab().setText(context.getResources().getString(R.string.S_BOOKMARKS).toUpperCase()));
            tabLayout.addTab(tabLayout.newTab().setText(context.getResources().getString(R.string.S_HISTORY).toUpperCase()));

            adapter = new PagerAdapter(fragmentManager, items);
            // The fragments are added after the adapter is set; the notify call below makes the
            // pager see all three.
            viewPager.setAdapter(adapter);

            items.add(quickPagesFragment);
            items.add(bookmarksFragment);
            items.add(historyFragment);
        }

        adapter.notifyDataSetChanged();
    }

    public void update() {
        if (!items.isEmpty()) {
            // Only the visible page is refreshed; other pages refresh when they are returned to
            // after a pick.
            PageFragment fragment = items.get(viewPager.getCurrentItem());
            fragment.update();
        }
    }

    public void clear() {
        // Empties items, so a later init builds the tabs and pages again.
        items.clear();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager.removeAllViews();
        }

        removeAllViews();
        destroyDrawingCache();
    }

    public void startRelayout() {
        AbstractFragment fragment = items.get(viewPager.getCurrentItem());

        // Only the quick pages grid can be rearranged; swiping stays locked until its relayout
        // listener reports onFinished.
        if (fragment instanceof QuickPagesFragment) {
            ((QuickPagesFragment)fragment).startRelayout();
            disallowScrolling();
        }
    }

    public void pickBookmarkItem(RecordPickerListener webHistoryPickerListener) {
        // Example: picking from quick pages stores 0, shows bookmarks at 1, and onRecordReceived
        // returns to 0.
        pickerCurrentItemNum = viewPager.getCurrentItem();

        // position of the bookmarks tab
        viewPager.setCurrentItem(1, true);
        viewPager.setSwipeAllowed(false);

        // Set after the page switch, so onTabSelected, reached through that switch, does not
        // cancel the pick that is just starting.
        this.recordPicker = bookmarksFragment;

        bookmarksFragment.startRecordPicking(record -> onRecordReceived(webHistoryPickerListener, record));
    }

    public void pickHistoryItem(RecordPickerListener webHistoryPickerListener) {
        pickerCurrentItemNum = viewPager.getCurrentItem();

        // position of the history tab
        viewPager.setCurrentItem(2, true);
        viewPager.setSwipeAllowed(false);

        this.recordPicker = historyFragment;
        this.recordPicker.startRecordPicking(record -> onRecordReceived(webHistoryPickerListener, record));
    }

    /**
     * Ends a pick for both outcomes. A null listener means the pick was cancelled, and the record
     * may then be null too.
     */
    private void onRecordReceived(RecordPickerListener webHistoryPickerListener, Record record) {
        recordPicker.stopRecordPicking();
        // Cleared before the pager moves back, so the tab selection that the move causes does not
        // call this method a second time.
        recordPicker = null;

        if (webHistoryPickerListener != null) {
            webHistoryPickerListener.onRecordPicked(record);
        }

        // Example: a pick begun on history from page 0 refreshes page 0, unlocks swiping and
        // scrolls back to it.
        PageFragment fragment = items.get(pickerCurrentItemNum);
        fragment.update();

        viewPager.setSwipeAllowed(true);
        viewPager.setCurrentItem(pickerCurrentItemNum, true);
    }

    /**
     * Returns false when there is no valid current page. While a pick is in progress, back cancels
     * it and goes no further (false).
     */
    public boolean goBackByStack() {
        int currentItemNumber = getCurrentItem();
        if (currentItemNumber >= 0 && currentItemNumber < items.size()) {
            AbstractFragment fragment = items.get(getCurrentItem());
            // When no pick is active, the current fragment decides the result.
            if (fragment != null && recordPicker == null) {
                return fragment.goBackByStack();
            } else if (recordPicker != null) {
                onRecordReceived(null, null);
                return false;
            }
        }

        return false;
    }

    private List<TextView> getChildTextViews(ViewGroup viewGroup) {
        // Collects TextViews depth first and descends into nested groups; a group itself is never
        // added, even if it is a TextView subclass.
        List<TextView> listOfTv = new ArrayList<>();

        for (int child = 0; child < viewGroup.getChildCount(); child++) {
            final View v = viewGroup.getChildAt(child);

            if (v instanceof ViewGroup)
                listOfTv.addAll(getChildTextViews((ViewGroup) v));
            else if (v instanceof TextView)
                listOfTv.add((TextView) v);
        }

        return listOfTv;
    }

    private void disallowScrolling() {
        LogUtil.v(LOG_TAG, "disallowScrolling");
        viewPager.setSwipeAllowed(false);
    }

    private void allowScrolling() {
        LogUtil.v(LOG_TAG, "allowScrolling");
        viewPager.setSwipeAllowed(true);
    }

    @Override
    public void setAlbumCover(Bitmap albumCover) {
        super.setAlbumCover(albumCover);

        if (getBrowserController() != null) {
            getBrowserController().onPreviewUpdated();
        }
    }

    @Override
    public void setAlbumTitle(String albumTitle) {
        super.setAlbumTitle(albumTitle);

        if (getBrowserController() != null) {
            getBrowserController().updateInputBox(albumTitle);
        }
    }

    public int getCurrentItem() {
        // Returns -1 before init has found the pager, which the range checks in goBackByStack and
        // getCurrentFragment reject.
        if (viewPager == null) {
            return -1;
        } else {
            return viewPager.getCurrentItem();
        }
    }

    public void setCurrentItem(int position) {
        if (viewPager == null) {
            return;
        }

        // Out-of-range positions are ignored: with three pages, 3 or -1 leaves the pager as it is.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }

        viewPager.setCurrentItem(position);
    }

    @Override
    public void activate() {
        // empty
    }

    @Override
    public void deactivate() {
        // empty
    }

    public void setHomePageController(BrowserHomePageFragment browserHomePageController) {
        this.homePageController = browserHomePageController;
    }

    public BrowserHomePageFragment getHomePageController() {
        return homePageController;
    }

    public PageFragment getCurrentFragment() {
        // Null before init, after clear(), or while the page index is outside items.
        return (getCurrentItem() >= 0 && getCurrentItem() < items.size()) ? items.get(getCurrentItem()) : null;
    }

    public void showBottomMenu(BottomSheetLayout bottomSheetLayout, BrowserFragment browserFragment) {
        // An open menu is dismissed and the method calls itself once; that call sees a null menu
        // and builds a new one.
        if (bottomSheetMenu != null) {
            bottomSheetMenu.dismiss();
            bottomSheetMenu = null;
            showBottomMenu(bottomSheetLayout, browserFragment);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // The menu exists only for the quick pages tab; on other tabs nothing is shown.
            if (getCurrentFragment() == null || !(getCurrentFragment() instanceof QuickPagesFragment)) {
                return;
            }

            bottomSheetMenu = QuickPageBottomMenu.build(bottomSheetLayout, inflater);
            bottomSheetMenu.setBrowserNavigationController(browserFragment);
            bottomSheetMenu.setHomePageController(getHomePageController());
            browserFragment.showBottomMenu(bottomSheetMenu);
        }
    }

    /**
     * Serves the shared fragment instances from the list rather than creating new ones, so
     * getCount follows items directly.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        private final List<PageFragment> fragments;

        public PagerAdapter(final FragmentManager fm, final List<PageFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
            // do nothing!
        }
    }
}
