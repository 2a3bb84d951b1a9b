/*
 * Lists push notifications held by NotificationCollector in a RecyclerView and shows a placeholder
 * view while the list is empty. updateList rebuilds the model list from the collector's
 * identifiers and redraws. Each row shows the collector's title for its identifier and a label
 * marking it new. Tapping a row asks the collector to fire the notification with that identifier.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationCollector;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationsProxy;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationRecyclerAdapter extends PBRecyclerViewAdapter<NotificationRecyclerAdapter.NotificationViewHolder> {
    ArrayList<NotificationModel> notifications = new ArrayList<>();
    /**
     * Placeholder shown instead of rows. getItemCount toggles it, so its visibility follows the
     * list every time RecyclerView asks for the count.
     */
    private final View noNotificationsIdentifier;

    public NotificationRecyclerAdapter(View noNotificationsIdentifier) {
        super();
        this.noNotificationsIdentifier = noNotificationsIdentifier;
        // The list is filled during construction, so the first count query already reflects the
        // collector.
        updateList();
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NotificationViewHolder holder = new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_row, parent, false));
        // This replaces the listener PBViewHolder set in its constructor, so the shared 500 ms
        // click guard does not apply to these rows.
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at creation, because the
            // holder gets rebound to other rows.
            NotificationCollector.getInstance().fireNotification(notifications.get(holder.getAdapterPosition()).identifier, true);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        NotificationModel aModel = notifications.get(position);
        holder.notificationContent.setText(aModel.content);
        if (aModel.isNew) {
            holder.newLabel.setVisibility(View.VISIBLE);
        } else {
            holder.newLabel.setVisibility(View.INVISIBLE);
        }

    }

    public void updateList() {
        notifications.clear();
        Iterator<String> iterator = NotificationCollector.getInstance().allIdentifiers().iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            NotificationsProxy.TYPES aType;
            // valueOf throws for any identifier that names no TYPES constant, and such identifiers
            // count as push notifications. Identifiers that name a different constant are left
            // out.
            try {
                aType = NotificationsProxy.TYPES.valueOf(identifier);
            } catch (Exception e) {
                aType = NotificationsProxy.TYPES.TYPE_PUSH_NOTIFICATION;
            }
            if (aType == NotificationsProxy.TYPES.TYPE_PUSH_NOTIFICATION) {
                // Every entry starts as new, and nothing in this adapter clears the flag.
                notifications.add(new NotificationModel(identifier, true));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Checking the current visibility first avoids setting it again on each count query.
        if (notifications.isEmpty() && noNotificationsIdentifier.getVisibility() != View.VISIBLE) {
            noNotificationsIdentifier.setVisibility(View.VISIBLE);
        } else if (!notifications.isEmpty() && noNotificationsIdentifier.getVisibility() != View.GONE){
            noNotificationsIdentifier.setVisibility(View.GONE);
        }

        return notifications.size();
    }

    static class NotificationViewHolder extends PBRecyclerViewAdapter.PBViewHolder {

        TextView notificationContent;
        View newLabel;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView, true);
            newLabel = itemView.findViewById(R.id.new_identificator);
            notificationContent = itemView.findViewById(R.id.navItemContent);
        }

        @Override
        public void onClick(PBViewHolder holder) {

        }
    }


    private class NotificationModel {
        private String identifier;
        private String content;
        private boolean isNew;

        public NotificationModel(String identifier, boolean isNew) {
            this.identifier = identifier;
            this.content = NotificationCollector.getInstance().getTitle(identifier);
            this.isNew = isNew;
        }
    }
}
