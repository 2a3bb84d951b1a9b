/*
 * Shows saved quick pages as rows with a title and a cover image, and supports an edit mode. In
 * edit mode every bound row plays a wobble animation, and a long press starts a drag through the
 * callback's ItemTouchHelper instead of reporting a long click. Stable IDs are built from each
 * page's URL and title, so RecyclerView can follow rows as they move. Toggling the mode rebinds
 * all rows, which starts or clears the animation on each.
 */
package com.dordezo.privatebrowser.app.recyclerview.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseVH;
import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;
import com.dordezo.privatebrowser.app.recyclerview.item.QuickPageItem;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class QuickPagesAdapter extends BaseRecyclerViewAdapter<QuickPageItem, QuickPagesAdapter.OnQuickPageItemClick> {

    /**
     * One Animation instance is loaded once and shared by every row.
     */
    private Animation animation;

    private boolean mAnimationEnabled = false;

    public QuickPagesAdapter(Context context, List<QuickPageItem> itemList) {
        super(itemList);
        // Stable IDs come from getItemId below. They must be turned on before the adapter is
        // attached to a RecyclerView.
        setHasStableIds(true);
        animation = AnimationUtils.loadAnimation(context, R.anim.wobble);
    }

    @Override
    public void onBindViewHolder(BaseVH holder, int position) {
        // The animation state is applied on every bind, so recycled rows pick up the current mode
        // and drop any wobble left from before.
        super.onBindViewHolder(holder, position);
        if(mAnimationEnabled){
            holder.itemView.startAnimation(animation);
        }else{
            holder.itemView.clearAnimation();
        }
    }

    public void setAnimationEnabled(boolean enabled){
        mAnimationEnabled = enabled;
        // Rebinds every visible row so that onBindViewHolder applies the new animation state to
        // each.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public BaseVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new QuickPageVH(layoutInflater.inflate(R.layout.item_quick_page, null), getBaseOnItemClick());
    }

    public interface OnQuickPageItemClick extends BaseOnItemClick {
        void OnLongItemClick(int pos);

        boolean isDragAndDropMode();

        ItemTouchHelper getItemTouchHelper();
    }

    public class QuickPageVH extends BaseVH<OnQuickPageItemClick> {

        private TextView titleTV;
        private ImageView coverIV;

        public QuickPageVH(View itemView, OnQuickPageItemClick onItemClick) {
            super(itemView, onItemClick);
            titleTV = itemView.findViewById(R.id.titleTV);
            coverIV = itemView.findViewById(R.id.coverIV);
            itemView.setOnLongClickListener(v -> {
                if (QuickPagesAdapter.this.getBaseOnItemClick() == null)
                    return true;
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return true;
                // In drag-and-drop mode the press starts dragging this row. Otherwise it is
                // reported as a long click with the position.
                if (QuickPagesAdapter.this.getBaseOnItemClick().isDragAndDropMode()) {
                    QuickPagesAdapter.this.getBaseOnItemClick().getItemTouchHelper().startDrag(QuickPageVH.this);
                } else
                    QuickPagesAdapter.this.getBaseOnItemClick().OnLongItemClick(position);
                return true;
            });
        }

        @Override
        public void updateView() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            Record item = getItem(position).getItem();

            titleTV.setText(item.getTitle());

            // The cover file name is resolved in the app's private files directory. Without a file
            // name, the default image is shown.
            if (!TextUtils.isEmpty(item.getFilename())) {
                File pictureFile = coverIV.getContext().getFileStreamPath(item.getFilename());
                GlideApp.with(coverIV).load(pictureFile).centerInside().into(coverIV);
            } else {
                coverIV.setImageResource(R.drawable.no_image_default);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The ID is a hash of URL and title. Two pages with the same URL and title get the same
        // ID, and renaming a page changes its ID.
        return Objects.hash(getItem(position).getItem().getURL(), getItem(position).getItem().getTitle());
    }
}
