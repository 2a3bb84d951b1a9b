/*
 * Shows browsing history as records mixed with section title rows, so the list holds
 * BaseRecyclerViewItem and each row's class decides how it is drawn. onCreateViewHolder picks a
 * holder from the view type. getItemId turns a record's database ID, or a title's hash, into the
 * row ID. A delete can come from the base deleteItem hook or from a row's delete icon, and both go
 * to OnHistoryItemClick.OnDeleteClick with the row position.
 */
package com.dordezo.privatebrowser.app.recyclerview.adapters;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseVH;
import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;
import com.dordezo.privatebrowser.app.recyclerview.item.HistoryItem;
import com.dordezo.privatebrowser.app.recyclerview.item.SectionTitleItem;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;

import java.io.File;
import java.util.List;

public class HistoryAdapter extends BaseRecyclerViewAdapter<BaseRecyclerViewItem, HistoryAdapter.OnHistoryItemClick> {
    private static final String LOG_TAG = HistoryAdapter.class.getSimpleName();

    public HistoryAdapter(List<BaseRecyclerViewItem> itemList) {
        super(itemList);
    }

    @Override
    public long getItemId(int position) {
        // Classes are compared exactly, so a subclass of HistoryItem or SectionTitleItem does not
        // match either branch and falls through to 0.
        BaseRecyclerViewItem baseRecyclerViewItem = getItem(position);
        if (baseRecyclerViewItem.getClass() == HistoryItem.class) {
            return ((HistoryItem) baseRecyclerViewItem).getItem().getID();
        } else if (baseRecyclerViewItem.getClass() == SectionTitleItem.class) {
            // A section row's ID is its title's hashCode, so two sections with the same title text
            // get the same ID.
            return ((SectionTitleItem) baseRecyclerViewItem).getTitle().hashCode();
        }
        // Every other item class shares the ID 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public BaseVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The section title view type creates a section title row. Every other value creates a record row.
        if (viewType != SectionTitleItem.VIEW_TYPE) {
            return new HistoryVH(layoutInflater.inflate(R.layout.item_history_item, null), getBaseOnItemClick());
        } else {
            return new HistorySectionTitleVH(layoutInflater.inflate(R.layout.item_history_section_title, null), getBaseOnItemClick());
        }
    }

    @Override
    public void deleteItem(int position) {
        // The row is not removed here. The callback is expected to update the list, and it is not
        // checked for null, so it must be set before this runs.
        getBaseOnItemClick().OnDeleteClick(position);
    }

    public interface OnHistoryItemClick extends BaseOnItemClick {
        void OnDeleteClick(int pos);
    }

    /**
     * Record row. Its delete icon reaches the adapter's OnHistoryItemClick directly, because the
     * holder's own callback type is the base interface.
     */
    public class HistoryVH extends BaseVH<BaseOnItemClick> {

        private ImageView iconIV;
        private TextView titleTV;

        public HistoryVH(View itemView, BaseOnItemClick onItemClick) {
            super(itemView, onItemClick);

            iconIV = itemView.findViewById(R.id.iconIV);
            titleTV = itemView.findViewById(R.id.titleTV);

            // Same guards as the other row listeners: without a callback or with a stale position,
            // the tap does nothing.
            itemView.findViewById(R.id.deleteIV).setOnClickListener(v -> {
                if (HistoryAdapter.this.getBaseOnItemClick() == null)
                    return;
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                HistoryAdapter.this.getBaseOnItemClick().OnDeleteClick(position);
            });
        }

        @Override
        public void updateView() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            // The cast relies on onCreateViewHolder having built this holder only for non-section
            // view types, whose items wrap a Record.
            Record record = (Record) getItem(position).getItem();
            LogUtil.i(LOG_TAG, "updateView item.getFilename() = " + record.getFilename());

            //Set icon
            if (!TextUtils.isEmpty(record.getFilename())) {
                File pictureFile = iconIV.getContext().getFileStreamPath(record.getFilename());
                LogUtil.i(LOG_TAG, "updateView file = " + pictureFile.getAbsolutePath());
                // Unlike bookmarks, no error drawable is given here, so a file that fails to load
                // leaves the view to Glide's default handling.
                GlideApp.with(iconIV).load(pictureFile)
                        .into(iconIV);
            } else {
                // Rows are recycled, so the placeholder is set again and a pending picture of the
                // row's earlier record is cleared.
                GlideApp.with(iconIV).clear(iconIV);
                iconIV.setImageResource(R.drawable.no_image_default);
            }
            //Set other views
            titleTV.setText(record.getTitle());
        }
    }

    /**
     * Holder for a section heading. It has no listeners and shows only the title text.
     */
    private class HistorySectionTitleVH extends BaseVH<BaseOnItemClick> {

        private TextView titleTV;

        public HistorySectionTitleVH(View itemView, BaseOnItemClick onItemClick) {
            super(itemView, onItemClick);

            titleTV = itemView.findViewById(R.id.titleTV);

        }

        @Override
        public void updateView() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            // The item is cast as a whole, because a section item carries its text directly
            // instead of wrapping a record.
            SectionTitleItem sectionTitleItem = (SectionTitleItem) getItem(position);
            //Set other views
            titleTV.setText(sectionTitleItem.getTitle());
        }
    }
}
