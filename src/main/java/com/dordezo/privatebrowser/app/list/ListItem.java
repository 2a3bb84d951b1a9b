/*
 * Contract for a row that supplies its own view, reusing convertView when it can.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.View;

public interface ListItem {
    View getView(View convertView);
}
