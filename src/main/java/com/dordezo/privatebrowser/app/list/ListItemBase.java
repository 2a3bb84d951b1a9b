/*
 * Implements the recycling step for list items: a row inflates its layout only when no view is
 * offered for reuse, and then always binds its data into the view it returns. Subclasses supply
 * the inflation and the binding.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.LayoutInflater;
import android.view.View;

public abstract class ListItemBase implements ListItem {
    private static final String LOG_TAG = ListItemBase.class.getSimpleName();

    private LayoutInflater inflater;

    public ListItemBase(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getView(View convertView) {
        View resultView = convertView;
        if (resultView == null) {
            resultView = getView();
        }

        // Binding also runs on recycled views, so fillView must set every field rather than assume
        // a fresh layout.
        fillView(resultView);
        return resultView;
    }

    public abstract View getView();
    public abstract void fillView(View view);

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }
}
