/*
 * A bottom-sheet menu view offering three ways to pick a quick page: from a URL, from history or
 * from bookmarks. build inflates the layout and fills a ListView with one MenuListItem per choice.
 * Tapping a row closes the sheet and forwards the choice to the HomePageController given through
 * setHomePageController, which must be set before the first tap. The BrowserNavigationController
 * is stored and returned here, but nothing here calls it.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.interfaces.BrowserNavigationController;
import com.dordezo.privatebrowser.app.interfaces.HomePageController;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.MenuListItem;

import java.util.ArrayList;
import java.util.List;

public class QuickPageBottomMenu extends RelativeLayout {
    private static final String LOG_TAG = QuickPageBottomMenu.class.getSimpleName();

    private ListAdapter browserMenuListAdapter;
    private BottomSheetLayout parent;

    private BrowserNavigationController browserNavigationController;
    private HomePageController homePageController;

    private List<ListItem> homeMenuItems;

    private MenuListItem urlItem;
    private MenuListItem historyItem;
    private MenuListItem bookmarksItem;

    public QuickPageBottomMenu(Context context) {
        super(context);
    }

    public QuickPageBottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickPageBottomMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static QuickPageBottomMenu build(BottomSheetLayout parent, LayoutInflater inflater) {
        // Inflated with no root, so no parent layout params apply. The layout's root must be a
        // QuickPageBottomMenu for this cast to succeed.
        QuickPageBottomMenu menu = (QuickPageBottomMenu) inflater.inflate(R.layout.home_bottom_menu, null, false);
        menu.initMenu(parent, inflater);
        return menu;
    }

    private void initMenu(BottomSheetLayout parent, LayoutInflater inflater) {
        this.parent = parent;

        ListView listView = findViewById(R.id.homeMenuList);
        // The order of the adds sets the row order, and the click handler uses the row position as
        // an index into this same list.
        homeMenuItems = new ArrayList<>();

        urlItem = new MenuListItem(inflater, R.drawable.ic_file_download, getContext().getString(R.string.S_FROM_URL));
        homeMenuItems.add(urlItem);

        historyItem = new MenuListItem(inflater, R.drawable.ic_history, getContext().getString(R.string.S_FROM_HISTORY));
        homeMenuItems.add(historyItem);
        bookmarksItem = new MenuListItem(inflater, R.drawable.ic_bookmarks, getContext().getString(R.string.S_FROM_BOOKMARKS));
        homeMenuItems.add(bookmarksItem);

        browserMenuListAdapter = new ListAdapter(getContext(), homeMenuItems);
        listView.setAdapter(browserMenuListAdapter);
        // The sheet is dismissed before the controller call, so the picker opens while the sheet
        // is closing.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            dismiss();

            // Position i indexes homeMenuItems directly because the adapter was built from this
            // list. Matching uses identity against the three stored items, not titles.
            MenuListItem itemClicked = (MenuListItem) homeMenuItems.get(i);
            if (itemClicked == urlItem){
                homePageController.showQuickPagePicker();
                return;
            }

            if (itemClicked == historyItem){
                homePageController.showQuickPagePickerFromHistory();
                return;
            }

            if (itemClicked == bookmarksItem){
                homePageController.showQuickPagePickerFromBookmarks();
                return;
            }
            // Reached only for a row that is none of the three stored items.
            BrowserToast.show(getContext(), itemClicked.getTitle() + " clicked!");
        });
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            LogUtil.v(LOG_TAG, "onItemLongClick" + i);
            // Returning false leaves the long press unconsumed, so nothing beyond the log happens
            // on it.
            return false;
        });
    }

    /**
     * parent is set only in initMenu, so this works only for menus created through build.
     */
    public void dismiss(){
        parent.dismissSheet();
    }

    public BrowserNavigationController getBrowserNavigationController() {
        return browserNavigationController;
    }

    public void setBrowserNavigationController(BrowserNavigationController browserNavigationController) {
        this.browserNavigationController = browserNavigationController;
    }

    public void setHomePageController(HomePageController homeNavigationController) {
        this.homePageController = homeNavigationController;
    }

    public HomePageController getHomePageController() {
        return homePageController;
    }
}
