/*
 * Process-wide register of network-state listeners. Callers subscribe and unsubscribe any number
 * at once, and notifyNetworkChanged calls every listener currently registered with the new
 * availability flag.
 */
package com.dordezo.privatebrowser.app.managers;

import com.dordezo.privatebrowser.app.interfaces.NetworkChangeListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class NetworkChangeProvider {

    private static NetworkChangeProvider ourInstance = new NetworkChangeProvider();

    /**
     * A HashSet, so a listener subscribed twice is held and notified once, and the call order is
     * not defined.
     */
    private HashSet<NetworkChangeListener> providerList = new HashSet<>();

    private NetworkChangeProvider() {
    }

    public static NetworkChangeProvider getInstance() {
        return ourInstance;
    }

    public void subscribe(NetworkChangeListener... listeners) {
        Collections.addAll(providerList, listeners);
    }

    public void unsubscribe(NetworkChangeListener... listeners) {
        providerList.removeAll(Arrays.asList(listeners));
    }

    public void notifyNetworkChanged(boolean isNetworkAvailable) {
        for (NetworkChangeListener listener : providerList) {
            listener.onNetworkChanged(isNetworkAvailable);
        }
    }
}
