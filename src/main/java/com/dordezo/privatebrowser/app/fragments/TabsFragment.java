/*
 * Shows the open browser tabs as a deck of cards, one Preview per tab, kept in items in the same
 * order as BrowserTabsManager's list. initList rebuilds that list on creation, on resume and on
 * configuration changes, and the deck reads it through the callback set up in initAdapter.
 * Dismissing a card removes the tab at the matching position, and tapping one goes back and makes
 * that tab current. The floating button opens a new tab and goes back. While the view exists, the
 * fragment is registered on the activity for page updates, each of which refreshes the deck.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.appeaser.deckview.views.DeckChildView;
import com.appeaser.deckview.views.DeckView;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.interfaces.OnPageUpdateListener;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabsFragment extends AbstractFragment implements OnPageUpdateListener {
    private static final String LOG_TAG = TabsFragment.class.getSimpleName();

    private DeckView<Preview> deckView;
    /**
     * Returned directly by getData, so any change to it must be followed by
     * deckView.notifyDataSetChanged().
     */
    private ArrayList<Preview> items = new ArrayList<>();
    /**
     * Passed as the header colour to every card in onDataLoaded.
     */
    int headColor = Color.parseColor("#f4f4f4");

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View cv = setContentView(R.layout.tabs_fragment);

        deckView = findViewById(R.id.deckview);

        findViewById(R.id.fabButton).setOnClickListener(view -> {
            BrowserTabsManager.getInstance().showNewTab();
            PrivateBrowserFragmentManager.getInstance().goBack();
        });

        // initAdapter must run first, because it uses deckView, and initList notifies that deck.
        initAdapter();
        initList();

        return cv;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the removal in onDestroyView, so updates reach only a live view.
        if (getActivity() != null) {
            ((AbstractActivity) getActivity()).addOnPageUpdateListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            ((AbstractActivity) getActivity()).removeOnPageUpdateListener(this);
        }
        super.onDestroyView();
    }

    /**
     * Rebuilt from the tab list in the same order; getPositionOf relies on that match.
     */
    private void initList() {
        // Because each preview's index matches its tab's index, a tab at position 2 can be found
        // again through getPositionOf.
        items.clear();

        for (BrowserTabsManager.TabInfo tabInfo : BrowserTabsManager.getInstance().getTabs()) {
            Preview preview = tabInfo.getPreview();
            // The home page preview is shared, so each tab gets its own copy of it
            if (tabInfo.getPreview() != null && tabInfo.getPreview() == BrowserTabsManager.getInstance().getBrowserHomePageFragmentPreview()) {
                preview = tabInfo.getPreview().copy();
            }
            items.add(preview);
        }

        if (deckView != null) {
            deckView.notifyDataSetChanged();
        }
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        super.onConfigurationChanged(orientation);
        // The list is rebuilt from the tab manager, not just redrawn.
        initList();
    }

    @Override
    public void onResume() {
        LogUtil.v(LOG_TAG, "onResume");
        super.onResume();
        initList();
    }

    public void initAdapter() {
        DeckView.Callback<Preview> deckViewCallback = new DeckView.Callback<Preview>() {
            @Override
            public ArrayList<Preview> getData() {
                return items;
            }

            @Override
            public void onNoViewsToDeck() {

            }

            // Each load replaces the item's update listener, so a later title or favicon change
            // redraws this card while keeping the other value. The canvas passed back is attached
            // to the parent view and kept in the preview so that unloadViewData can detach it.
            @Override
            public void loadViewData(final WeakReference<DeckChildView<Preview>> wrView, final Preview item) {
                // Called right before DeckChildView is about to be bound or un-bound
                if (wrView != null) {
                    final DeckChildView<Preview> deckChildView = wrView.get();
                    item.setOnPreviewUpdateListener(new Preview.OnPreviewUpdateListener() {
                        @Override
                        public void onTitleUpdated(String title) {
                            deckChildView.onDataLoaded(item, null, item.getFavicon(), title, headColor);
                        }

                        @Override
                        public void onFaviconUpdated(Bitmap favicon) {
                            deckChildView.onDataLoaded(item, null, new BitmapDrawable(favicon), item.getTitle(), headColor);
                        }
                    });

                    LogUtil.d(LOG_TAG, "onTitleUpdated: yoba");
                    deckChildView.onDataLoaded(item, canvas -> {
                        item.getParentView().setAdditionalCanvas(canvas);
                        item.setPreviewCanvas(canvas);
                    }, item.getFavicon(), item.getTitle(), headColor);
                }
            }

            @Override
            public void unloadViewData(Preview item) {
                LogUtil.d(LOG_TAG, "onTitleUpdated: unyoba");
                if (item != null) {
                    // Detaches the canvas that loadViewData stored in this preview.
                    item.getParentView().removeAdditionalCanvas(item.getPreviewCanvas());
                }
            }

            // The position is looked up before the preview leaves items, so it still matches the
            // tab index. For example, with items A, B and C, dismissing B removes tab 1 and leaves
            // A and C. If the tab list reads empty afterwards, a new tab is opened and the screen
            // goes back.
            @Override
            public void onViewDismissed(Preview data) {
                List<BrowserTabsManager.TabInfo> tabs = BrowserTabsManager.getInstance().getTabs();
                BrowserTabsManager.getInstance().removeTab(getPositionOf(data));

                if (tabs.isEmpty()) {
                    BrowserTabsManager.getInstance().showNewTab();
                    PrivateBrowserFragmentManager.getInstance().goBack();
                }
                items.remove(data);
                deckView.notifyDataSetChanged();
            }

            @Override
            public void onItemClick(Preview data) {
                // Navigation back happens first, and then the tab at the clicked card's position
                // becomes current.
                PrivateBrowserFragmentManager.getInstance().goBack();
                List<BrowserTabsManager.TabInfo> tabs = BrowserTabsManager.getInstance().getTabs();
                BrowserTabsManager.getInstance().setCurrentTab(
                        tabs.get(getPositionOf(data)));
            }
        };

        deckView.initialize(deckViewCallback);
    }

    /**
     * Linear search by equals over items. A null preview, or one not in the list, yields 0, so the
     * first tab is used.
     */
    private int getPositionOf(Preview data) {
        if (data == null) {
            return 0;
        }

        for (int i = 0; i < items.size(); i++) {
            Preview preview = items.get(i);
            if (data.equals(preview)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only redraws the cards; items is not rebuilt here.
     */
    @Override
    public void onUpdate() {
        if (deckView != null) {
            deckView.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }
}
