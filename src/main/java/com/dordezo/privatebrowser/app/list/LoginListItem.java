/*
 * An icon-and-title row that always inflates login_item, ignoring any view offered for reuse. It
 * fills that view through the inherited icon and title binding.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.LayoutInflater;
import android.view.View;

import com.dordezo.privatebrowser.R;

public class LoginListItem extends IconListItem {
    public LoginListItem(String title, int iconResId, LayoutInflater inflater) {
        super(inflater, iconResId, title);
    }

    public LoginListItem(String title, String filename, LayoutInflater inflater) {
        super(inflater, filename, title);
    }

    @Override
    public View getView(View convertView) {
        View resultView = getInflater().inflate(R.layout.login_item, null);
        fillView(resultView);
        return resultView;
    }
}
