/*
 * Extends the icon row with an optional subtitle and a notification dot, inflating
 * description_list_item. fillView first binds the icon and title through the parent. It then shows
 * the subtitle only when it is non-empty and the dot only when its flag is set. Each hidden part
 * uses GONE, so it takes no space.
 */
package com.dordezo.privatebrowser.app.list;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;

public class MenuListItem extends IconListItem {
    private static final String LOG_TAG = MenuListItem.class.getSimpleName();

    private String subtitle;
    private int subtitleColor;
    /**
     * Only the boolean constructor and the setter set this flag. Otherwise it stays false.
     */
    private boolean notificationDot;

    /**
     * Leaves subtitle null and subtitleColor zero, so the subtitle stays hidden until setSubtitle
     * gives it text.
     */
    public MenuListItem(LayoutInflater inflater, int iconResId, String title, boolean notificationDot) {
        super(inflater, iconResId, title);

        this.notificationDot = notificationDot;
    }

    public MenuListItem(LayoutInflater inflater, int iconResId, String title, String subtitle) {
        super(inflater, iconResId, title);

        this.subtitle = subtitle;
        // ARGB colour string, parsed once here. A later setSubtitleColor call overrides it.
        this.subtitleColor = Color.parseColor("#8a000000");
    }

    public MenuListItem(LayoutInflater inflater, int iconResId, String title) {
        super(inflater, iconResId, title);

        this.subtitle = null;
        this.subtitleColor = Color.parseColor("#8a000000");
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSubtitleColor(int color) {
        this.subtitleColor = color;
    }

    public void setNotificationDot(boolean notificationDot) {
        this.notificationDot = notificationDot;
    }

    @Override
    public View getView() {
        return getInflater().inflate(R.layout.description_list_item, null);
    }

    @Override
    public void fillView(View view) {
        super.fillView(view);

        TextView subtitleView = view.findViewById(R.id.subTitleView);
        ImageView dotView = view.findViewById(R.id.notificationIM);

        if (subtitleView != null) {
            // Null and the empty string both hide the subtitle. The colour is applied only when
            // there is text.
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleView.setText(subtitle);
                subtitleView.setTextColor(subtitleColor);
                subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                subtitleView.setVisibility(View.GONE);
            }
        }
        if (dotView != null) {
            if (notificationDot) {
                dotView.setVisibility(View.VISIBLE);
            }
            else {
                dotView.setVisibility(View.GONE);
            }
        }
    }


}
