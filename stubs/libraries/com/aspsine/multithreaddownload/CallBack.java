// Stand-in for the MultiThreadDownload library (com.aspsine.multithreaddownload, not served):
// the download callbacks, delivered on the main thread.
package com.aspsine.multithreaddownload;

public interface CallBack {

    void onStarted();

    void onConnecting();

    void onConnected(long total, boolean isRangeSupport);

    /**
     * finished and total are in bytes (total is -1 when the server does not say); progress is the
     * percentage done; speed is in bytes per second.
     */
    void onProgress(long finished, long total, int progress, float speed);

    void onCompleted();

    /**
     * This stub never calls this or onDownloadCanceled, while the real library does after
     * pause(tag) or cancel(tag).
     */
    void onDownloadPaused();

    void onDownloadCanceled();

    void onFailed(DownloadException e);
}
