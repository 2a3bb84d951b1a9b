/*
 * The list and optimal server are static and guarded by the class lock, so every instance and
 * thread sees one fetch; the connected server is per instance. setServerList splits a fetched list
 * into the optimal server and the rest, the getters read that split, and getParamsByServer turns a
 * server's domain and the signed-in account into JSON that the chosen protocol parses into params.
 */
package com.dordezo.privatebrowser.app.security.ssh;

import android.content.Context;
import android.text.TextUtils;

import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.security.networking.ConnectionParams;
import com.dordezo.privatebrowser.app.security.networking.ConnectionProtocol;
import com.dordezo.privatebrowser.app.security.networking.ssl.SSLParams;
import com.dordezo.privatebrowser.app.social.AuthCredentials;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the fetched server list (shared by the whole app), the optimal server taken out of it,
 * and the server the tunnel is connected to; builds the tunnel parameters for a server.
 */
public class ServerConfigManager {

    /**
     * The optimal server is the list entry with this region.
     */
    private static final String OPTIMAL_REGION = "default";
    /**
     * Port of a server's HTTPS proxy when its domain names none.
     */
    private static final int DEFAULT_PROXY_PORT = 443;

    private static final List<PBServer> serverList = new ArrayList<>();
    private static PBServer optimalServer;

    /**
     * volatile so a server set by the connecting thread is seen by readers on other threads.
     */
    private volatile PBServer currentServer;

    public ServerConfigManager(Context context) {
    }

    /**
     * Null while no tunnel is connected.
     */
    public PBServer getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(PBServer currentServer) {
        this.currentServer = currentServer;
    }

    /**
     * The server's domain ("host" or "host:port") is the proxy's address; the account's own login
     * and password are its credentials.
     */
    public ConnectionParams getParamsByServer(PBServer server, ConnectionProtocol protocol) throws Exception {
        String domain = server.getDomain();
        if (TextUtils.isEmpty(domain)) {
            throw new IllegalArgumentException("Server " + server.getName() + " has no domain");
        }
        String host = domain;
        int port = DEFAULT_PROXY_PORT;
        // lastIndexOf takes the last colon, and a colon at index 0 leaves the whole domain as
        // host. Example: name:8443 gives host name and port 8443, while a bare name keeps port
        // 443. A port that is not a number throws NumberFormatException out of this method.
        int colon = domain.lastIndexOf(':');
        if (colon > 0) {
            host = domain.substring(0, colon);
            port = Integer.parseInt(domain.substring(colon + 1));
        }

        // The account's login and password are copied in now, so params built earlier keep the old
        // ones after the account changes.
        AuthCredentials credentials = AuthManager.getInstance().getAuthCredentials();
        JSONObject json = new JSONObject();
        json.put(SSLParams.KEY_HOST, host);
        json.put(SSLParams.KEY_PORT, port);
        json.put(SSLParams.KEY_USERNAME, credentials.getLogin());
        json.put(SSLParams.KEY_PASSWORD, credentials.getPassword());
        // The protocol picks the params class; SSLParams and SSHParams both read these four keys.
        return protocol.parseJSONToParams(json);
    }

    public static synchronized void clearServerList() {
        serverList.clear();
        optimalServer = null;
    }

    /**
     * A copy of the list without the optimal server; empty, never null, before a fetch.
     */
    public static synchronized List<PBServer> getServerList() {
        // Copying under the lock lets callers iterate while another thread replaces the list.
        return Collections.unmodifiableList(new ArrayList<>(serverList));
    }

    /**
     * Replaces the list with the given servers (the list itself is not kept); the first one of
     * region "default" becomes the optimal server and the others the list.
     */
    public static synchronized void setServerList(List<PBServer> servers) {
        serverList.clear();
        // Both are cleared first, so a null argument leaves an empty list and no optimal server.
        optimalServer = null;
        if (servers == null) {
            return;
        }
        for (PBServer server : servers) {
            // Only the first default-region server is taken; later ones stay in the list. Example:
            // A default, B, C default gives optimal A and the list B, C.
            if (optimalServer == null && OPTIMAL_REGION.equals(server.getRegion())) {
                optimalServer = server;
            } else {
                serverList.add(server);
            }
        }
    }

    /**
     * Null when the fetched list had no server of region "default".
     */
    public static synchronized PBServer getOptimalServer() {
        return optimalServer;
    }

    /**
     * True when every listed server has an icon to show: a resource or an address to load it from.
     */
    public static synchronized boolean isAllServerIconsLoaded() {
        for (PBServer server : serverList) {
            // An icon resource id of 0 means no resource. An empty list counts as loaded.
            if (server.getIconResId() == 0 && TextUtils.isEmpty(server.getIconUrl())) {
                return false;
            }
        }
        return true;
    }
}
