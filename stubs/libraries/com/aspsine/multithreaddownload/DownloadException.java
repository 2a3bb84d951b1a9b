// Stand-in for the MultiThreadDownload library (com.aspsine.multithreaddownload, not served):
// the reason a download failed.
package com.aspsine.multithreaddownload;

public class DownloadException extends Exception {

    public DownloadException(String errorMessage) {
        super(errorMessage);
    }

    public DownloadException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
