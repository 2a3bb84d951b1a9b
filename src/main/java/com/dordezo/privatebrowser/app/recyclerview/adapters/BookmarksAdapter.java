/*
 * Shows bookmarks and bookmark folders in a RecyclerView, using one row layout for both kinds. The
 * base adapter holds the item list and the click callback. Each BookmarkVH reads the item at its
 * current adapter position in updateView and chooses how to fill the row from the item's type.
 * Long presses are forwarded to the OnBookmarkItemClick callback with that position.
 */
package com.dordezo.privatebrowser.app.recyclerview.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseVH;
import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;
import com.dordezo.privatebrowser.app.recyclerview.item.BookmarkListItem;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;

import java.io.File;
import java.util.List;

public class BookmarksAdapter extends BaseRecyclerViewAdapter<BookmarkListItem, BookmarksAdapter.OnBookmarkItemClick> {
    public BookmarksAdapter(List<BookmarkListItem> itemList) {
        super(itemList);
    }

    @Override
    public BaseVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflating with a null parent means the row is not attached here, and the root's layout
        // parameters are not resolved against the RecyclerView.
        return new BookmarkVH(layoutInflater.inflate(R.layout.item_bookmark, null), getBaseOnItemClick());
    }

    public class BookmarkVH extends BaseVH<OnBookmarkItemClick> {

        private ImageView iconIV;
        private TextView titleTV;

        public BookmarkVH(View itemView, OnBookmarkItemClick onItemClick) {
            super(itemView, onItemClick);
            /*
                Views initialization
             */
            iconIV = itemView.findViewById(R.id.iconIV);
            titleTV = itemView.findViewById(R.id.titleTV);
            /*
                Setting listeners
             */
            itemView.setOnLongClickListener(v -> {
                // The press is reported as consumed even when no callback is set, so a long press
                // never falls through to other handling.
                if (BookmarksAdapter.this.getBaseOnItemClick() == null)
                    return true;
                int position = getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or its layout is pending, and
                // the press is then ignored.
                if (position == RecyclerView.NO_POSITION)
                    return true;
                BookmarksAdapter.this.getBaseOnItemClick().OnLongItemClick(position);
                return true;
            });
        }

        @Override
        public void updateView() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            BookmarkListItem item = getItem(position);
            switch (item.getType()) {
                case ITEM:
                    // The cast depends on the item type: an ITEM entry must wrap a BookmarkItem,
                    // or this throws ClassCastException.
                    BookmarkItem bookmarkItem = (BookmarkItem) item.getItem();
                    //Set icon
                    if (!TextUtils.isEmpty(bookmarkItem.getFilename())) {
                        // The icon file name is resolved inside the app's private files directory.
                        File pictureFile = iconIV.getContext().getFileStreamPath(bookmarkItem.getFilename());
                        // If the file is missing or cannot be decoded, the default image is shown
                        // instead.
                        GlideApp.with(iconIV).load(pictureFile).centerInside()
                                .error(R.drawable.no_image_default).into(iconIV);
                    } else {
                        // Rows are recycled, so the placeholder is set explicitly and a pending
                        // icon load is cleared. Otherwise a previous bookmark's icon would remain.
                        GlideApp.with(iconIV).clear(iconIV);
                        iconIV.setImageResource(R.drawable.no_image_default);
                    }
                    //Set other views
                    titleTV.setText(bookmarkItem.getTitle());
                    break;
                case FOLDER:
                    BookmarkFolder bookmarkFolder = (BookmarkFolder) item.getItem();
                    //Set icon
                    GlideApp.with(iconIV).clear(iconIV);
                    iconIV.setImageResource(R.drawable.ic_folder_default);
                    //Set other views
                    titleTV.setText(bookmarkFolder.getTitle());
                    break;
            }
        }
    }

    /**
     * Callback that the long-press handler uses, on top of the base click callback.
     */
    public interface OnBookmarkItemClick extends BaseOnItemClick {
        void OnLongItemClick(int pos);
    }
}
