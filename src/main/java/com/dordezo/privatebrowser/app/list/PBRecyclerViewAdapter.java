/*
 * Base for RecyclerView adapters whose rows carry a divider and share a click guard.
 * onBindViewHolder hides the divider of the last row. Each holder registers itself as its item's
 * click listener and ignores taps for 500 ms after one is handled, across every holder in the
 * process.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;

public abstract class PBRecyclerViewAdapter<T extends PBRecyclerViewAdapter.PBViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * Static, so one tap blocks taps on rows of every adapter of this type until the delayed reset
     * runs.
     */
    static boolean clicked;

    public PBRecyclerViewAdapter() {
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        // With three items, position 2 hides its divider while positions 0 and 1 show theirs.
        // INVISIBLE keeps the space. Holders built without a divider leave it null, so subclasses
        // that call this need hasDelimeter set to true.
        if (position == getItemCount() - 1) {
            holder.delimeter.setVisibility(View.INVISIBLE);
        } else {
            holder.delimeter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public abstract int getItemCount();

    @NonNull
    @Override
    public abstract T onCreateViewHolder(@NonNull ViewGroup parent, int viewType);


    public static abstract class PBViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        View delimeter;
        public abstract void onClick(PBViewHolder holder);

        public PBViewHolder(@NonNull View itemView, boolean hasDelimeter) {
            super(itemView);
            itemView.setOnClickListener(this);
            if (hasDelimeter) {
                delimeter = itemView.findViewById(R.id.delimeter);
            }
        }

        @Override
        public void onClick(View v) {
            if (PBRecyclerViewAdapter.clicked) {
                return;
            }
            // Ignore further clicks on any holder for 500 ms
            PBRecyclerViewAdapter.clicked = true;
            v.postDelayed(() -> PBRecyclerViewAdapter.clicked = false, 500);
            onClick(this);
        }
    }


}
