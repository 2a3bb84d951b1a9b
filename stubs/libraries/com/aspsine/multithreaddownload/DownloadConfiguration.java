// Stand-in for the MultiThreadDownload library (com.aspsine.multithreaddownload, not served):
// thread limits of the downloader.
package com.aspsine.multithreaddownload;

public class DownloadConfiguration {

    private int maxThreadNum = 10;
    private int threadNum = 3;

    /**
     * The most download threads that run at once, over all downloads.
     */
    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    /**
     * The number of parts one download is split into when the server supports ranges.
     */
    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    int getMaxThreadNum() {
        return maxThreadNum;
    }

    int getThreadNum() {
        // A threadNum above maxThreadNum is capped here, while the real init throws instead.
        return Math.min(threadNum, maxThreadNum);
    }
}
