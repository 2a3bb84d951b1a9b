/*
 * Builds a fixed suggestion list once in the constructor, then narrows it on each input change
 * through CompleteFilter. performFiltering picks matches from originalList, publishResults swaps
 * them into resultList, and getCount, getItem and getView read only resultList. originalList never
 * changes after construction, while resultList starts empty, so nothing shows until the first
 * filtering publishes. convertResultToString decides the text that replaces the typed input when a
 * row is chosen.
 */
package com.dordezo.privatebrowser.View;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Omnibox suggestions: the records (history and bookmarks) whose title or address contains the
 * typed text, one per address. A row shows the title (complete_item_title) and the address
 * (complete_item_url); choosing a row puts its address in the box.
 */
public class CompleteAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final int layoutResId;
    private final List<Record> originalList = new ArrayList<>();
    /**
     * Replaced whole by publishResults and never edited in place; it is the only list the row
     * methods read.
     */
    private List<Record> resultList = new ArrayList<>();
    private final CompleteFilter filter = new CompleteFilter();

    public CompleteAdapter(Context context, int layoutResId, List<Record> recordList) {
        this.context = context;
        this.layoutResId = layoutResId;

        // One suggestion per address, the first record of it wins.
        Set<String> urls = new HashSet<>();
        if (recordList != null) {
            for (Record record : recordList) {
                // The trimmed URL is the duplicate key, but the record itself is kept untouched,
                // so ' x' and 'x' count as one and the first is shown. Null records and records
                // with an empty URL are dropped here, which lets later code call getURL without a
                // null check.
                if (record != null && !TextUtils.isEmpty(record.getURL()) && urls.add(record.getURL().trim())) {
                    originalList.add(record);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Record getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions in the current results, so the same record can get another id
        // after the next filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        Record record = getItem(position);
        TextView titleView = view.findViewById(R.id.complete_item_title);
        TextView urlView = view.findViewById(R.id.complete_item_url);
        // A record without a title shows its URL on both lines.
        titleView.setText(TextUtils.isEmpty(record.getTitle()) ? record.getURL() : record.getTitle());
        urlView.setText(record.getURL());
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class CompleteFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            List<Record> matches = new ArrayList<>();
            // Empty or null input yields no matches rather than the whole list. Input made only of
            // spaces passes this check, trims to an empty string and then matches every record,
            // since every string contains the empty string.
            if (!TextUtils.isEmpty(prefix)) {
                // Input and both fields are lowercased with the same default locale, so matching
                // ignores case: typing 'News' finds a title 'news today'.
                String text = prefix.toString().trim().toLowerCase(Locale.getDefault());
                for (Record record : originalList) {
                    String title = record.getTitle() != null ? record.getTitle().toLowerCase(Locale.getDefault()) : "";
                    String url = record.getURL().toLowerCase(Locale.getDefault());
                    if (title.contains(text) || url.contains(text)) {
                        matches.add(record);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and publishResults on the main
            // thread, so resultList is only ever swapped on the main thread.
            resultList = results.values != null ? (List<Record>) results.values : new ArrayList<>();
            // With no matches the adapter reports its data invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Record) resultValue).getURL();
        }
    }
}
