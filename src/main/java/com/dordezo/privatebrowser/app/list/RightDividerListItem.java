/*
 * A static divider row: it inflates right_divider_list_item and binds no data, so both
 * constructors behave the same.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.LayoutInflater;
import android.view.View;

import com.dordezo.privatebrowser.R;

public class RightDividerListItem extends ListItemBase {

    public RightDividerListItem(LayoutInflater inflater) {
        super(inflater);
    }
    public RightDividerListItem(LayoutInflater inflater, float stubHeightDp) {
        super(inflater);
    }

    @Override
    public View getView() {
        return getInflater().inflate(R.layout.right_divider_list_item, null);
    }

    /**
     * Nothing to bind, so a recycled divider view is returned as is.
     */
    @Override
    public void fillView(View view) {

    }
}
