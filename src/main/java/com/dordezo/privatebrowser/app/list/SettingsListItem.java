/*
 * A menu row with an optional subtitle. It inflates the same description_list_item layout as
 * MenuListItem and inherits all of its binding, including the notification dot flag, which these
 * constructors leave false.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.LayoutInflater;
import android.view.View;

import com.dordezo.privatebrowser.R;

public class SettingsListItem extends MenuListItem {

    public SettingsListItem(LayoutInflater inflater, int iconResId, String title, String subtitle) {
        super(inflater, iconResId, title, subtitle);
    }

    public SettingsListItem(LayoutInflater inflater, int iconResId, String title) {
        super(inflater, iconResId, title);
    }

    @Override
    public View getView() {
        return getInflater().inflate(R.layout.description_list_item, null);
    }
}
