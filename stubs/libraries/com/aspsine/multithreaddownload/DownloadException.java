// Stand-in for the MultiThreadDownload library (com.aspsine.multithreaddownload, not served):
// the reason a download failed.
package com.aspsine.multithreaddownload;

public class DownloadException extends Exception {

    private final String errorMessage;

    public DownloadException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public DownloadException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
