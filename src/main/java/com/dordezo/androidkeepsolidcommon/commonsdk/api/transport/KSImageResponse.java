/*
 * Wraps the decoded Bitmap of one image request, set once at construction and never changed.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import android.graphics.Bitmap;

/**
 * A fetched image; the bitmap is null when the data could not be decoded.
 */
public class KSImageResponse {

    private final Bitmap bitmap;

    public KSImageResponse(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
