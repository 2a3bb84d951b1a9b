/*
 * setProxy and resetProxy mirror each other: one writes the host and port into the http and https
 * properties, the other clears the same four, and both finish with the proxy-change broadcast.
 * System properties are process-wide, so the last call wins for every thread.
 */
package com.dordezo.privatebrowser.app.security.networking;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;

import com.dordezo.privatebrowser.Unit.LogUtil;

/**
 * Points the process's HTTP traffic, the WebView's included, at the local end of the tunnel, and
 * takes it back. The proxy goes into the standard Java proxy properties, which the platform's
 * HTTP stack and the WebView's network stack read, and a proxy-change broadcast to this app asks
 * the WebView to read them again. The platform may refuse that broadcast to apps; the properties
 * are set all the same. No credentials are needed here: the local proxy adds them.
 */
public class ProxySettings {

    private static final String LOG_TAG = ProxySettings.class.getSimpleName();

    /**
     * Extra key under which the broadcast carries the ProxyInfo.
     */
    private static final String EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";

    private static final String[] HOST_PROPERTIES = {"http.proxyHost", "https.proxyHost"};
    private static final String[] PORT_PROPERTIES = {"http.proxyPort", "https.proxyPort"};

    public static void setProxy(Context context, String host, int port, String username, String password) {
        for (String property : HOST_PROPERTIES) {
            System.setProperty(property, host);
        }
        for (String property : PORT_PROPERTIES) {
            // The port is stored as text because system properties hold strings; a port of 8118
            // becomes "8118".
            System.setProperty(property, String.valueOf(port));
        }
        LogUtil.d(LOG_TAG, "setProxy " + host + ":" + port);
        notifyProxyChange(context, ProxyInfo.buildDirectProxy(host, port));
    }

    public static void resetProxy(Context context) {
        for (String property : HOST_PROPERTIES) {
            System.clearProperty(property);
        }
        for (String property : PORT_PROPERTIES) {
            System.clearProperty(property);
        }
        LogUtil.d(LOG_TAG, "resetProxy");
        // The broadcast goes out without the ProxyInfo extra, since the properties no longer name
        // a proxy.
        notifyProxyChange(context, null);
    }

    private static void notifyProxyChange(Context context, ProxyInfo proxyInfo) {
        // Without a context only the properties change.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
        // Limiting the intent to this package keeps the proxy address from reaching other apps.
        intent.setPackage(context.getPackageName());
        if (proxyInfo != null) {
            intent.putExtra(EXTRA_PROXY_INFO, proxyInfo);
        }
        try {
            context.sendBroadcast(intent);
        } catch (SecurityException e) {
            LogUtil.e(LOG_TAG, "The proxy change could not be broadcast: " + e.getMessage());
        }
    }
}
