/*
 * Holds the URL and size bounds of one image fetch, all final. The constructor is package-private,
 * so instances come from KSRequestBuilder.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

/**
 * An image to fetch. A maximum size of 0 means the picture is kept at its own size.
 */
public class KSImageRequest {

    private final String url;
    private final int maxWidth;
    private final int maxHeight;

    KSImageRequest(String url, int maxWidth, int maxHeight) {
        this.url = url;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public String getUrl() {
        return url;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
