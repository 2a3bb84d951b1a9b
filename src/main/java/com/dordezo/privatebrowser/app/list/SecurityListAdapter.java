/*
 * Shows the available security options, each a model with an icon, a name, a type and a click
 * listener, and ticks the option matching the current security. The model list and the activity
 * are static, so every instance reads the same rows and setModel affects them all. Tapping a row
 * runs that model's listener, and for any row after the first it also locks the activity to
 * portrait.
 */
package com.dordezo.privatebrowser.app.list;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.security.local.LocalSecurity;

import java.util.ArrayList;
import java.util.List;

public class SecurityListAdapter extends PBRecyclerViewAdapter<SecurityListAdapter.SecurityViewHolder> {
    static List<SecurityItemModel> model = new ArrayList<>();
    /**
     * Static and overwritten by each constructor call, so the activity of the most recently
     * created adapter is the one locked to portrait.
     */
    private static Activity activity;

    public SecurityListAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    @NonNull
    @Override
    public SecurityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SecurityViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.security_item_view, parent, false), true);
    }

    @Override
    public void onBindViewHolder(@NonNull SecurityViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // super hides the last row's divider. That needs holders built with hasDelimeter set to
        // true, as onCreateViewHolder does.
        SecurityItemModel m = model.get(position);
        holder.icon.setImageBitmap(m.icon);
        holder.name.setText(m.name);
        if (m.chosen) {
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            holder.tick.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Swaps in the given list as the shared model, after emptying the previous one.
     */
    public static void setModel(List<SecurityItemModel> models) {
        model.clear();
        model = models;
    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    public void setSecurity(LocalSecurity sec) {

        for (SecurityItemModel m : model) {
            // A null security counts as NONE. Exactly the models whose type equals the resolved
            // type are marked chosen, and all others are cleared, so at most the matching rows
            // show a tick.
            if ((sec == null ? LocalSecurity.SecurityType.NONE : sec.getType()) == m.type) {
                m.setChosen(true);
            } else {
                m.setChosen(false);
            }

            notifyDataSetChanged();
        }
    }

    static class SecurityViewHolder extends PBRecyclerViewAdapter.PBViewHolder {
        ImageView icon;
        TextView name;
        View tick;

        public SecurityViewHolder(@NonNull View itemView, boolean hasDelimeter) {
            super(itemView, hasDelimeter);
            icon = itemView.findViewById(R.id.securityIcon);
            name = itemView.findViewById(R.id.securityText);
            tick = itemView.findViewById(R.id.tick);
        }

        @Override
        public void onClick(PBViewHolder holder) {
            // The position is read at click time because rows may have been rebound. A row being
            // removed or rebound has none.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            model.get(position).listener.onClick(holder.itemView);
            // A tap on row 0 only runs its listener. A tap on row 2 runs its listener and then
            // requests portrait.
            if (activity != null && position > 0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }
    }

    public static class SecurityItemModel {
        Bitmap icon;
        String name;
        boolean chosen;
        View.OnClickListener listener;
        LocalSecurity.SecurityType type;

        public SecurityItemModel(Bitmap icon, String name, LocalSecurity.SecurityType type, View.OnClickListener listener) {
            this.icon = icon;
            this.type = type;
            this.name = name;
            chosen = false;
            this.listener = listener;
        }

        public void setChosen(boolean chosen) {
            this.chosen = chosen;
        }
    }
}
