/*
 * Wraps one server entry as a row of the default view type, with no extra state.
 */
package com.dordezo.privatebrowser.app.recyclerview.item;

import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;

/**
 * A server row of the server list.
 */
public class ServerItem extends BaseRecyclerViewItem<PBServer> {

    public ServerItem(PBServer server) {
        super(server);
    }
}
