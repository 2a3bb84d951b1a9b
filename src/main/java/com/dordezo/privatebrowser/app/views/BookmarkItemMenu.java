/*
 * Bottom-sheet menu view for one bookmark page, offering open in new tab, edit and delete. build
 * inflates the layout and initMenu fills the header with the page's stored thumbnail, or a default
 * image, and its title, then builds the list. A tap first dismisses the parent sheet. It then
 * passes the bookmark to the WebViewController for a new tab, or to the HomePageController for
 * edit or delete. Both controllers are optional setters; a tap whose controller was never set does
 * nothing beyond closing the sheet.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.interfaces.HomePageController;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.MenuListItem;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkItemMenu extends RelativeLayout {
    private static final String LOG_TAG = BookmarkItemMenu.class.getSimpleName();

    /**
     * Sheet hosting this menu; dismissed on every item tap.
     */
    private BottomSheetLayout parent;
    private BookmarkItem bookmarkItem;

    private HomePageController homePageController;
    /**
     * Used only by the new-tab entry; edit and delete go through homePageController instead.
     */
    private WebViewController browserController;

    /**
     * List order matches adapter positions, so the click handler looks items up by position.
     */
    private List<ListItem> homeMenuItems;
    private ListAdapter browserMenuListAdapter;

    private MenuListItem newTabItem;
    private MenuListItem editItem;
    private MenuListItem deleteItem;

    public BookmarkItemMenu(Context context) {
        super(context);
    }

    public BookmarkItemMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkItemMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflated with a null root, so the layout's root must be this class for the cast to work.
     * initMenu runs after inflation because it looks up child views.
     */
    public static BookmarkItemMenu build(BottomSheetLayout parent, LayoutInflater inflater, BookmarkItem bookmarkItem) {
        BookmarkItemMenu result = (BookmarkItemMenu) inflater.inflate(R.layout.bookmark_item_menu, null, false);
        result.initMenu(parent, inflater, bookmarkItem);
        return result;
    }

    private void initMenu(BottomSheetLayout parent, LayoutInflater inflater, BookmarkItem bookmarkItem) {
        this.parent = parent;
        this.bookmarkItem = bookmarkItem;

        final ListView listView = findViewById(R.id.homeMenuList);
        ImageView icon = findViewById(R.id.homeMenuTitleLogo);
        // TextUtils.isEmpty is true for both null and empty, so a bookmark with no stored filename
        // shows the default image.
        if(!TextUtils.isEmpty(this.bookmarkItem.getFilename())) {
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getContext().getFileStreamPath(this.bookmarkItem.getFilename());
            // Glide loads the file asynchronously; centerInside scales it to fit the icon without
            // cropping.
            GlideApp.with(icon).load(file).centerInside().into(icon);
        } else {
            icon.setImageResource(R.drawable.no_image_default);
        }
        TextView title = findViewById(R.id.homeMenuTitleText);
        title.setText(this.bookmarkItem.getTitle());

        //init menu items
        this.homeMenuItems = new ArrayList<>();

        this.newTabItem = new MenuListItem(inflater, R.drawable.ic_add_new_tab, getContext().getString(R.string.S_OPEN_NEW_TAB));
        this.homeMenuItems.add(newTabItem);

        this.editItem = new MenuListItem(inflater, R.drawable.ic_edit, getContext().getString(R.string.S_EDIT));
        this.homeMenuItems.add(editItem);

        this.deleteItem = new MenuListItem(inflater, R.drawable.ic_delete, getContext().getString(R.string.S_DELETE));
        this.homeMenuItems.add(deleteItem);

        this.browserMenuListAdapter = new ListAdapter(getContext(), this.homeMenuItems);
        listView.setAdapter(this.browserMenuListAdapter);
        // Positions 0, 1 and 2 map to new tab, edit and delete. Items are matched by reference
        // against the stored fields.
        listView.setOnItemClickListener( (AdapterView<?> parent1, View view, int position, long id) -> {
                dismiss();
                MenuListItem selectedItem = (MenuListItem) this.homeMenuItems.get(position);
                if (selectedItem == this.newTabItem) {
                    if (this.browserController != null) {
                        // Opens the bookmark's URL through the browser controller; the page is not
                        // opened here directly.
                        this.browserController.showWebPage(this.bookmarkItem.getURL(), true);
                    }
                } else if (selectedItem == this.editItem) {
                    if (this.homePageController != null) {
                        this.homePageController.editBookmarkPage(this.bookmarkItem);
                    }
                } else if (selectedItem == this.deleteItem) {
                    if (this.homePageController != null) {
                        this.homePageController.deleteBookmarkPage(this.bookmarkItem);
                    }
                }
        });
    }

    /**
     * Relies on parent having been set by initMenu, so the menu should be created through build.
     */
    private void dismiss() {
        this.parent.dismissSheet();
    }

    public void setHomePageController(HomePageController homePageController) {
        this.homePageController = homePageController;
    }

    /**
     * Needed only for the new-tab entry; it may be set any time before a tap.
     */
    public void setBrowserController(WebViewController browserController) {
        this.browserController = browserController;
    }
}
