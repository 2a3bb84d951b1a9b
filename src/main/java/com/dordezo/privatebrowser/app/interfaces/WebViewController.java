package com.dordezo.privatebrowser.app.interfaces;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Callbacks from a web view to the browser screen: load progress, input-box title and per-host
 * icon updates, bookmark and autocomplete refreshes, and opening URLs in the current tab or
 * another. They also cover long-press and clipboard actions, full-screen custom views and file
 * choosers. There are two file-chooser methods, one taking a single-Uri callback and one taking a
 * Uri-array callback with FileChooserParams.
 */
public interface WebViewController {
    void updateProgress(int progress);
    void updateInputBox(String title);
    void updateIconFile(String hostName, Bitmap bitmap);
    void updateBookmarks();
    void showWebPage(String url, boolean currentTab);
    void onPreviewUpdated();
    void onLongPress(String imageUrl, boolean isImage);
    void toggleDialogBackground(boolean toggle);
    void copyToClipboard(String url);
    void updateAutoComplete();
    boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback);
    boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback customViewCallback);
    boolean onHideCustomView();
    void openFileChooser(ValueCallback<Uri> uploadMsg);
    void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
