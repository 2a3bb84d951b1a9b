// Stand-in for the MultiThreadDownload library (com.aspsine.multithreaddownload, not served):
// what to download, where to, and through which proxy.
package com.aspsine.multithreaddownload;

import java.io.File;
import java.net.Proxy;

public class DownloadRequest {

    private final String uri;
    private final File folder;
    private final CharSequence title;
    private final Proxy proxy;

    private DownloadRequest(String uri, File folder, CharSequence title, Proxy proxy) {
        this.uri = uri;
        this.folder = folder;
        this.title = title;
        this.proxy = proxy;
    }

    String getUri() {
        return uri;
    }

    File getFolder() {
        return folder;
    }

    /**
     * The file name the download is saved under, inside the folder.
     */
    CharSequence getTitle() {
        return title;
    }

    /**
     * Null for a direct connection.
     */
    Proxy getProxy() {
        return proxy;
    }

    public static class Builder {
        private String uri;
        private File folder;
        private CharSequence title;
        private Proxy proxy;

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setFolder(File folder) {
            this.folder = folder;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setProxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(uri, folder, title, proxy);
        }
    }
}
