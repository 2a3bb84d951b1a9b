package com.dordezo.privatebrowser.app.interfaces;

import com.dordezo.privatebrowser.app.dordezo.server.PBServer;

/**
 * Callback that hands over the PBServer to use as the current server.
 */
public interface UpdateCurrentServer {
    void UpdateCurrentServer(PBServer server);
}
