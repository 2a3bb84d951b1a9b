/*
 * Declares image loading by URL, either blocking or as a Future with a VPNUCallback. The forms
 * taking maxWidth and maxHeight ask for a picture no larger than those bounds.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.graphics.Bitmap;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.concurrent.Future;

/**
 * Loads images by URL; the sized forms scale large pictures down.
 */
public interface KSImageLoader {

    Bitmap loadImage(String imageUrl) throws KSException;

    Future<Bitmap> loadImageAsync(String imageUrl, VPNUCallback<Bitmap> callback);

    Bitmap loadImage(String imageUrl, int maxWidth, int maxHeight) throws KSException;

    Future<Bitmap> loadImageAsync(String imageUrl, int maxWidth, int maxHeight, VPNUCallback<Bitmap> callback);
}
