/*
 * An immutable holder of three strings, any of which may be null; the fields have no getters and
 * are read directly by code in the same package.
 */
package com.dordezo.privatebrowser.app.downloads;

/**
 * What PrivateBrowserDownloadManager needs to start a download: the address, the server's
 * Content-Disposition (used to guess the file name) and the MIME type.
 */
public class DownloadItem {

    final String url;
    final String contentDisposition;
    final String mimeType;

    public DownloadItem(String url, String contentDisposition, String mimeType) {
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }
}
