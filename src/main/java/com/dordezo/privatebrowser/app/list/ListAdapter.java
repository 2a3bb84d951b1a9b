/*
 * Adapts a list of ListItem objects for an AdapterView. Each item builds and binds its own view,
 * and the adapter remembers the last view handed out for each position. getView(int) lets callers
 * fetch that remembered view, or a freshly built one if the position was never drawn.
 */
package com.dordezo.privatebrowser.app.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;

public class ListAdapter extends ArrayAdapter<ListItem> {
    private List<ListItem> items;
    /**
     * Maps each position to the view last returned for it. Each view appears under at most one
     * position.
     */
    private HashMap<Integer, View> views;

    public ListAdapter(@NonNull Context context, @NonNull List<ListItem> items) {
        super(context, 0, items);
        this.items = items;
        views = new HashMap<>();
    }

    public ListItem getItemByPosition(int position) {
        return items.get(position);
    }

    public boolean contains(ListItem item) {
        return items.contains(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = items.get(position).getView(convertView);
        // A recycled view no longer stands for the position it was cached under.
        views.values().remove(view);
        views.put(position, view);
        return view;
    }

    /**
     * If the position has not been drawn yet, this builds a new view with nothing to recycle. That
     * view is not cached.
     */
    public View getView(int position) {
        View view = views.get(position);
        if (view == null) {
            view =  items.get(position).getView(null);
        }
        return view;
    }

    public void add(ListItem item, int position) {
        items.add(position, item);
    }

    public int getViewsCount() {
        return items.size();
    }
}
