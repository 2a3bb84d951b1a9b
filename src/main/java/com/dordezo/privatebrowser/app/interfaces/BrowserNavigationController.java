/*
 * Browser navigation actions (back, forward, home, find, new tab and a bottom menu tied to a
 * view), together with checks for back and forward history.
 */
package com.dordezo.privatebrowser.app.interfaces;

import android.view.View;

public interface BrowserNavigationController {
    void browserBackAction();
    void browserForwardAction();
    void browserHomeAction();
    void browserFindAction();
    void browserNewTabAction();
    void showBottomMenu(View v);
    boolean canGoBack();
    boolean canGoForward();
}
