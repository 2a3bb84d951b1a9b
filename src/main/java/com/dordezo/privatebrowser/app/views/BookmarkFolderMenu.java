/*
 * Bottom-sheet menu view for one bookmark folder, offering edit and delete. build inflates the
 * layout and initMenu fills in the header and the list. A tap first dismisses the parent sheet,
 * then passes the folder to the HomePageController. That controller has to be set through
 * setHomePageController before a tap, otherwise the action is dropped without any feedback.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.interfaces.HomePageController;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.MenuListItem;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFolderMenu extends RelativeLayout {
    private static final String LOG_TAG = BookmarkFolderMenu.class.getSimpleName();

    /**
     * Sheet hosting this menu; it is dismissed on every item tap, whichever item is chosen.
     */
    private BottomSheetLayout parent;
    private BookmarkFolder bookmarkFolder;

    private HomePageController homePageController;

    /**
     * List order matches adapter positions, so the click handler can look items up directly by
     * position.
     */
    private List<ListItem> homeMenuItems;
    private ListAdapter browserMenuListAdapter;

    private MenuListItem editItem;
    private MenuListItem deleteItem;

    public BookmarkFolderMenu(Context context) {
        super(context);
    }

    public BookmarkFolderMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkFolderMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflated with a null root, so the layout's root element must be this class for the cast to
     * work. initMenu has to run after inflation because it looks up child views.
     */
    public static BookmarkFolderMenu build(BottomSheetLayout parent, LayoutInflater inflater, BookmarkFolder bookmarkFolder) {
        BookmarkFolderMenu result = (BookmarkFolderMenu) inflater.inflate(R.layout.bookmark_folder_menu, null, false);
        result.initMenu(parent, inflater, bookmarkFolder);
        return result;
    }

    /**
     * Expects a non-null folder, since its title is read straight away for the header.
     */
    private void initMenu(BottomSheetLayout parent, LayoutInflater inflater, BookmarkFolder bookmarkFolder) {
        this.parent = parent;
        this.bookmarkFolder = bookmarkFolder;

        final ListView listView = findViewById(R.id.homeMenuList);
        ImageView icon = findViewById(R.id.homeMenuTitleLogo);
        icon.setImageResource(R.drawable.ic_folder_default);
        TextView title = findViewById(R.id.homeMenuTitleText);
        title.setText(this.bookmarkFolder.getTitle());

        //init menu items
        this.homeMenuItems = new ArrayList<>();

        this.editItem = new MenuListItem(inflater, R.drawable.ic_edit, getContext().getString(R.string.S_EDIT));
        this.homeMenuItems.add(editItem);

        this.deleteItem = new MenuListItem(inflater, R.drawable.ic_delete, getContext().getString(R.string.S_DELETE));
        this.homeMenuItems.add(deleteItem);

        this.browserMenuListAdapter = new ListAdapter(getContext(), this.homeMenuItems);
        listView.setAdapter(this.browserMenuListAdapter);
        // Position 0 maps to edit and position 1 to delete. The item is compared by reference to
        // the stored fields, so reordering the list does not change which action runs.
        listView.setOnItemClickListener( (AdapterView<?> parent1, View view, int position, long id) -> {
                dismiss();
                MenuListItem selectedItem = (MenuListItem) this.homeMenuItems.get(position);
                if (selectedItem == this.editItem) {
                    if (this.homePageController != null) {
                        // The folder passed on is the one captured when the menu was built.
                        this.homePageController.editBookmarkFolder(this.bookmarkFolder);
                    }
                } else if (selectedItem == this.deleteItem) {
                    if (this.homePageController != null) {
                        this.homePageController.deleteBookmarkFolder(this.bookmarkFolder);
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

    /**
     * May be set after build, since it is read only when an item is tapped.
     */
    public void setHomePageController(HomePageController homePageController) {
        this.homePageController = homePageController;
    }
}
