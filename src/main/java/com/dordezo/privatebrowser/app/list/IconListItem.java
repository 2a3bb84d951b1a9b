/*
 * Binds an icon and a title into a row inflated from icon_list_item, as a list item that the
 * adapters in this package turn into views. The icon comes from one of two sources: a file name
 * looked up in the app's private files directory and loaded through Glide, or a drawable resource
 * id. Subclasses reuse fillView for the icon and title, and add their own layout or extra fields.
 */
package com.dordezo.privatebrowser.app.list;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;

import java.io.File;

public class IconListItem extends ListItemBase {
    private static final String LOG_TAG = IconListItem.class.getSimpleName();

    /**
     * Zero means no resource icon. If no file name is set either, fillView hides the icon view.
     */
    protected int iconResId;
    protected String title;
    protected String iconFilename;
    private int textColor = -1;
    private float textSize = -1f;

    public IconListItem(LayoutInflater inflater, int iconResId, String title) {
        super(inflater);

        this.iconResId = iconResId;
        this.title = title;

    }

    /**
     * File-based icon. The resource id is forced to zero, so only the file supplies the icon, and
     * only when its name is non-empty.
     */
    public IconListItem(LayoutInflater inflater, String filename, String title) {
        super(inflater);

        this.iconFilename = filename;
        this.iconResId = 0;
        this.title = title;

    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View getView() {
        return getInflater().inflate(R.layout.icon_list_item, null);
    }

    @Override
    public void fillView(View view) {
        ImageView iconView = view.findViewById(R.id.iconView);
        if (iconView != null) {
            // A non-empty file name wins over the resource id. With neither, the icon view is
            // hidden rather than left blank; a recycled row shows it again.
            iconView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(iconFilename)) {
                // getFileStreamPath resolves the name inside the app's private files directory, so
                // iconFilename is a bare file name, not a path.
                File iconFile = iconView.getContext().getFileStreamPath(iconFilename);
                GlideApp.with(iconView)
                        .load(iconFile)
                        .centerInside()
                        .into(iconView);
            } else if (iconResId != 0) {
                iconView.setImageResource(iconResId);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        TextView titleView = view.findViewById(R.id.titleView);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Equal only to the same object or to a SettingsListItem with an equal title. A null title on
     * this side makes every other comparison false.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof SettingsListItem)) return false;

        if (this.title == null) return false;


        return this.title.equals(((SettingsListItem)obj).getTitle());
    }

    @Override
    public int hashCode() {
        return iconResId;
    }
}
