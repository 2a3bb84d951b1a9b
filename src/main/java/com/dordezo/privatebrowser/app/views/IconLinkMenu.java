/*
 * Builds the bottom sheet menu shown for a link: open it in a new tab, open it in place, copy it
 * and, when requested, download it. build() inflates the layout and fills the list once, and the
 * click handler maps each row back to its action. Every action first dismisses the sheet, then
 * goes through the browser controller or the download manager. The controller is needed for any
 * action, so setBrowserController must be called before the user taps a row.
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
import com.dordezo.privatebrowser.app.downloads.DownloadItem;
import com.dordezo.privatebrowser.app.downloads.PrivateBrowserDownloadManager;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.MenuListItem;

import java.util.ArrayList;
import java.util.List;

public class IconLinkMenu extends RelativeLayout {
    private static final String LOG_TAG = IconLinkMenu.class.getSimpleName();

    private WebViewController browserController;

    private List<ListItem> homeMenuItems;

    private MenuListItem newTabItem;
    private MenuListItem openItem;
    private MenuListItem copyLinkItem;
    private MenuListItem copyTextItem;
    private MenuListItem downloadItem;

    private String url;

    private ListAdapter browserMenuListAdapter;

    /**
     * Sheet that hosts this menu, closed by dismiss() before any action runs.
     */
    private BottomSheetLayout parent;

    public IconLinkMenu(Context context) {
        super(context);
    }

    public IconLinkMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconLinkMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static IconLinkMenu build(BottomSheetLayout bottomSheetLayout, LayoutInflater inflater, String url, boolean showDownload) {
        // The cast requires the root of R.layout.icon_link_menu to be an IconLinkMenu.
        IconLinkMenu iconLinkMenu = (IconLinkMenu) inflater.inflate(R.layout.icon_link_menu, null, false);
        iconLinkMenu.initMenu(bottomSheetLayout, inflater, url, showDownload);

        return iconLinkMenu;
    }

    private void initMenu(BottomSheetLayout bottomSheetLayout, LayoutInflater inflater, String url, boolean showDownload) {
        parent = bottomSheetLayout;
        this.url = url;

        ListView list = findViewById(R.id.linkMenuList);

        homeMenuItems = new ArrayList<>();

        newTabItem = new MenuListItem(inflater, 0, getContext().getString(R.string.S_OPEN_NEW_TAB));
        homeMenuItems.add(newTabItem);

        openItem = new MenuListItem(inflater, 0, getContext().getString(R.string.S_OPEN));
        homeMenuItems.add(openItem);

        copyLinkItem = new MenuListItem(inflater, 0, getContext().getString(R.string.S_COPY));
        homeMenuItems.add(copyLinkItem);

        // The download row is always created but is only listed when showDownload is true, so its
        // position stays past the other rows.
        downloadItem = new MenuListItem(inflater, 0, getContext().getString(R.string.S_DOWNLOADS));
        if (showDownload) {
            LogUtil.v(LOG_TAG, "download item exists");
            homeMenuItems.add(downloadItem);
        }

        // The adapter is given the same list that the click handler indexes, so a row's position
        // maps to its MenuListItem.
        browserMenuListAdapter = new ListAdapter(getContext(), homeMenuItems);
        list.setAdapter(browserMenuListAdapter);
        list.setOnItemClickListener((adapterView, v, pos, l) -> {
            dismiss();

            // Items are compared by identity with the stored fields, not by their text.
            MenuListItem item = (MenuListItem) homeMenuItems.get(pos);

            if (item == newTabItem) {
                if (browserController != null) {
                    // The second argument distinguishes the two open rows: true for the new-tab
                    // row, false for opening in place.
                    browserController.showWebPage(url, true);
                }
            } else if (item == openItem) {
                if (browserController != null) {
                    browserController.showWebPage(url, false);
                }
            } else if (item == copyLinkItem) {
                if (browserController != null) {
                    browserController.copyToClipboard(url);
                }
            } else if (item == downloadItem) {
                // The download runs only when a controller is set, although it goes through the
                // shared download manager with the link as both URL arguments and an image MIME
                // type.
                if (browserController != null) {
                    PrivateBrowserDownloadManager.getInstance().download(new DownloadItem(url, url, "image/*"));
                }
            }
        });
    }

    private void dismiss() {
        parent.dismissSheet();
    }

    public void setBrowserController(WebViewController controller) {
        browserController = controller;
    }
}
