/*
 * Renders the browser's open tabs as RecyclerView rows drawn on trapezoid bitmaps. The rows come
 * from a list of BrowserTabsManager.TabInfo. The tab that is the same object as
 * BrowserTabsManager's current tab is shown at full width with its veil hidden; every other tab is
 * narrowed and covered by the veil. Taps on a row or its close area are passed to
 * AdapterView.OnItemClickListener callbacks that the caller sets, with the position given as both
 * position and id. Once attached, the adapter sets a drawing-order callback that draws the child
 * at overlapViewIndex last, so it sits above its neighbours; a row tap moves that index.
 */
package com.dordezo.privatebrowser.app.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;

import java.util.List;

public class TabRecyclerViewAdapter extends RecyclerView.Adapter<TabRecyclerViewAdapter.TabRecyclerViewHolder> {

    private static final String LOG_TAG = TabRecyclerViewAdapter.class.getSimpleName();
    private final Activity activity;
    private final List<BrowserTabsManager.TabInfo> data;
    private final int layoutResourceId;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemClickListener onCloseItemClickListener;
    private RecyclerView recyclerView;
    /**
     * Width in pixels from the dimension resource. It is used as the full width of the current tab
     * and as the width of both cached bitmaps.
     */
    private double tabWidth;
    /**
     * Width of tabs that are not current. For example, a 120px tab becomes 100px.
     */
    private double tabSmallWidth;
    /**
     * Built once per adapter and shared: each holder wraps this same bitmap in its own
     * BitmapDrawable for the veil background.
     */
    private final Bitmap mVeilBitmap;
    private final Bitmap mForegroundTabBitmap;

    public TabRecyclerViewAdapter(Activity activity, List<BrowserTabsManager.TabInfo> data) {
        this.layoutResourceId = R.layout.header_tab_item_layout;

        this.activity = activity;
        this.data = data;
        tabWidth = activity.getResources().getDimension(R.dimen.tab_list_item_width);
        tabSmallWidth = tabWidth / 1.2;
        float tabHeight = activity.getResources().getDimension(R.dimen.tab_list_item_height);

        int veilColor = Color.parseColor("#80000000");
        // Both bitmaps are sized to the full tab, with the dimensions truncated to int. A narrowed
        // tab's background drawable is stretched to the view's bounds.
        mVeilBitmap = Bitmap.createBitmap((int) tabWidth, (int) tabHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mVeilBitmap);

        //draw trapezoid with veil color
        ViewUnit.drawTrapezoid(canvas, veilColor, false);

        int foregroundTabColor = Color.parseColor("#FF3B7DB8");
        mForegroundTabBitmap = Bitmap.createBitmap((int) tabWidth, (int) tabHeight, Bitmap.Config.ARGB_8888);
        Canvas foregroundTabCanvas = new Canvas(mForegroundTabBitmap);

        //draw trapezoid with background color
        ViewUnit.drawTrapezoid(foregroundTabCanvas, foregroundTabColor, false);
    }

    @NonNull
    @Override
    public TabRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        // A new drawable is made for each inflated row, but every drawable wraps the same bitmap,
        // so the trapezoid is drawn only once.
        view.setBackground(new BitmapDrawable(mForegroundTabBitmap));

        TabRecyclerViewHolder holder = new TabRecyclerViewHolder(view);
        holder.veil.setBackground(new BitmapDrawable(mVeilBitmap));

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TabRecyclerViewHolder holder, int position) {
        holder.exitButton.setTag(position);
        // Both listeners are replaced on every bind, so they report the position this row was
        // bound at most recently.
        holder.exitButton.setOnClickListener((v) -> {
            LogUtil.v(LOG_TAG, "on Exit click");
            onCloseItemClicked(position);
        });
        holder.layout.setOnClickListener((v) -> {
            LogUtil.v(LOG_TAG, "on item click");
            onItemClicked(holder.itemView, position);
        });

        // Skips any pending state-change animation on the recycled close area, so a reused row
        // does not animate out of its previous pressed state.
        ViewCompat.jumpDrawablesToCurrentState(holder.exitButton);

        BrowserTabsManager.TabInfo tabInfo = data.get(position);
        // Compares object identity, not equals(), so only the exact TabInfo instance held as
        // current counts.
        boolean isCurrentTab = BrowserTabsManager.getInstance().getCurrentTab() == tabInfo;

        Preview preview = tabInfo.getPreview();
        // With no preview, the title and favicon keep whatever the recycled view last showed.
        if (preview != null) {
            holder.txtTitle.setText(preview.getTitle());
            if (preview.getFavicon() != null) {
                holder.favicon.setVisibility(View.VISIBLE);
                // The favicon must be a BitmapDrawable for this cast.
                holder.favicon.setImageBitmap(((BitmapDrawable) preview.getFavicon()).getBitmap());
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(holder.itemView.getResources(), R.drawable.no_image_default);
                holder.favicon.setImageBitmap(bitmap);
            }
        }

        // The width is changed through the existing layout params, and requestLayout makes it take
        // effect.
        if (isCurrentTab) {
            holder.itemView.getLayoutParams().width = (int) tabWidth;
            holder.itemView.requestLayout();
            holder.veil.setVisibility(View.INVISIBLE);
        } else {
            holder.veil.setVisibility(View.VISIBLE);
            holder.itemView.getLayoutParams().width = (int) tabSmallWidth;
            holder.itemView.requestLayout();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data != null ? data.size() : 0;
    }

    private void onItemClicked(View view, int position) {
        if (getOnItemClickListener() != null) {
            // The parent argument is null and the id equals the position. overlapViewIndex is
            // updated only when a listener is set, and only after that listener returns.
            getOnItemClickListener().onItemClick(null, view, position, position);
            overlapViewIndex = position;
        }
    }

    private void onCloseItemClicked(int position) {
        if (getOnCloseItemClickListener() != null) {
            getOnCloseItemClickListener().onItemClick(null, null, position, position);
        }
    }

    /**
     * Adapter position of the child to draw on top. It starts at 0 and can be set directly or by a
     * row tap.
     */
    private int overlapViewIndex;
    public void setOverlapViewIndex(int overlapViewIndex) {
        this.overlapViewIndex = overlapViewIndex;
    }

    public void setOnCloseItemClickListener(AdapterView.OnItemClickListener onCloseItemClickListener) {
        this.onCloseItemClickListener = onCloseItemClickListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public AdapterView.OnItemClickListener getOnCloseItemClickListener() {
        return onCloseItemClickListener;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;

        this.recyclerView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {

            // Read once, when the callback is created. The RecyclerView must already have a
            // LinearLayoutManager when the adapter is attached.
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {
                int result = i;

                // Swaps two drawing slots while the overlap item is visible. For example, with
                // childCount=5, first visible=3 and overlapViewIndex=5, child 2 is the overlap
                // item: slot 4 returns 2 and slot 2 returns 4. When the item is off screen, the
                // order stays unchanged.
                if (overlapViewIndex >= manager.findFirstVisibleItemPosition() && overlapViewIndex <= manager.findLastVisibleItemPosition()) {
                    if (i == childCount - 1) { // the item we want to be drawn last
                        result = overlapViewIndex - manager.findFirstVisibleItemPosition();
                    } else if (i == overlapViewIndex - manager.findFirstVisibleItemPosition()) {
                        result = childCount - 1;
                    }
                }

                return result;
            }
        });
    }

    /**
     * Finds each subview once per inflated row so binding can reuse them.
     */
    public static class TabRecyclerViewHolder extends RecyclerView.ViewHolder {

        final View veil;
        final LinearLayout layout;
        final TextView txtTitle;
        final ImageView favicon;
        final FrameLayout exitButton;
        final ImageView exit;

        public TabRecyclerViewHolder(@NonNull View itemView) {
            super(itemView);

            veil = itemView.findViewById(R.id.tab_veil);
            layout = itemView.findViewById(R.id.tab_item_background);
            txtTitle = itemView.findViewById(R.id.textTab);
            favicon = itemView.findViewById(R.id.faviconTab);
            exit = itemView.findViewById(R.id.deleteButton);
            // exitButton is the container that gets the close listener; exit is the image inside
            // it.
            exitButton = itemView.findViewById(R.id.deleteAction);
        }
    }
}
