/*
 * Forwards page-load progress from the WebView, 0 to 100, to the HolderWebView it was built with,
 * after the default handling runs.
 */
package com.dordezo.privatebrowser.app.util;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dordezo.privatebrowser.app.views.HolderWebView;

public class HolderWebChromeClient extends WebChromeClient {

    private final HolderWebView ninjaWebView;

    public HolderWebChromeClient(HolderWebView ninjaWebView) {
        super();
        this.ninjaWebView = ninjaWebView;
    }

    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        ninjaWebView.update(newProgress);
    }

}
