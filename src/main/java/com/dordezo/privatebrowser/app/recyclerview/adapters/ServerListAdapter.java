/*
 * Lists the servers that can be selected, marking the current one with a tick. The current server
 * is read from the KSAsyncFacade singleton's server config manager each time a row is bound, so a
 * new selection shows only after the rows are rebound. Each row's icon comes from a resource ID,
 * from a URL loaded with Glide, or is hidden. On tablets hidden views collapse, and on phones they
 * keep their space.
 */
package com.dordezo.privatebrowser.app.recyclerview.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseVH;
import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;
import com.dordezo.privatebrowser.app.recyclerview.item.ServerItem;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;

import java.util.List;

public class ServerListAdapter extends BaseRecyclerViewAdapter<ServerItem, BaseOnItemClick> {
    private static final String LOG_TAG = ServerListAdapter.class.getSimpleName();

    public ServerListAdapter(List<ServerItem> itemList) {
        super(itemList);
    }

    @Override
    public int getItemCount() {
        // Returns the base count unchanged.
        return super.getItemCount();
    }

    @Override
    public BaseVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new ServerVH(layoutInflater.inflate(R.layout.item_server_list, null), getBaseOnItemClick());
    }

    public class ServerVH extends BaseVH<BaseOnItemClick> {

        ImageView iconIV, tickIV;
        TextView subtitleTV, titleTV;

        public ServerVH(View itemView, BaseOnItemClick onItemClick) {
            super(itemView, onItemClick);
            iconIV = itemView.findViewById(R.id.iconIV);
            titleTV = itemView.findViewById(R.id.titleTV);
            subtitleTV = itemView.findViewById(R.id.subtitleTV);
            tickIV = itemView.findViewById(R.id.tickIV);
        }

        @Override
        public void updateView() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            PBServer server = getItem(position).getItem();

            // Comparison uses PBServer.equals against the server that is current when the row is
            // bound.
            if (server.equals(KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer())) {
                tickIV.setVisibility(View.VISIBLE);
            } else {
                // On tablets GONE frees the tick's space. On phones INVISIBLE keeps the space, so
                // titles stay aligned with those of ticked rows.
                if (ViewUnit.isTablet())
                    tickIV.setVisibility(View.GONE);
                else
                    tickIV.setVisibility(View.INVISIBLE);
            }
            // The icon source is chosen in order: a non-zero resource ID first, then a non-empty
            // URL, otherwise no icon. A server that has both uses the resource.
            if (server.getIconResId() != 0) {
                iconIV.setVisibility(View.VISIBLE);
                iconIV.setImageResource(server.getIconResId());
            } else if (!TextUtils.isEmpty(server.getIconUrl())) {
                iconIV.setVisibility(View.VISIBLE);
                GlideApp.with(iconIV).load(server.getIconUrl()).centerInside().into(iconIV);
            } else {
                if (ViewUnit.isTablet())
                    iconIV.setVisibility(View.GONE);
                else
                    iconIV.setVisibility(View.INVISIBLE);
            }
            titleTV.setText(server.getName());
            subtitleTV.setText(server.getDescription());

        }
    }
}
