package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads bitmaps through the transport. It uses a cached thread pool, so several async loads can
 * run at once, unlike the authorizer's single thread.
 */
public class KSDefaultImageLoader implements KSImageLoader {

    private static final String LOG_TAG = KSDefaultImageLoader.class.getSimpleName();

    private KSTransport transport;

    private final KSRequestBuilder requestBuilder;

    private VPNUAsyncClient client;

    /**
     * Initializes a newly created KSDefaultImageLoader with KSTransport passed as param.
     *
     * @param transport
     */
    public KSDefaultImageLoader(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();
        ExecutorService service = Executors.newCachedThreadPool();
        this.client = new VPNUAsyncClient(service);
    }

    /**
     * Loading server's icon by url.
     * @param imageUrl Image url string
     * @return Bitmap
     * @throws KSException
     */
    @Override
    public Bitmap loadImage(String imageUrl) throws KSException{
        Log.v(LOG_TAG, "loadImage " + imageUrl);

        // An empty or null URL fails with code 502 before a request is built.
        if (TextUtils.isEmpty(imageUrl)) {
            Log.e(LOG_TAG, "icon must be not null!");
            throw transport.getLocalizedException(502);
        }

        KSImageRequest request = requestBuilder.buildImageRequest(imageUrl);

        return sendImageRequest(request);
    }

    /**
     * Loading server's icon by url.
     * @param imageUrl Image url string
     * @param callback
     * @return Future<Bitmap>
     */
    @Override
    public Future<Bitmap> loadImageAsync(final String imageUrl, VPNUCallback<Bitmap> callback) {
        return client.submitTask(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return loadImage(imageUrl);
            }
        }, callback);
    }

    /**
     * Loading image by url. If picture is too big it will be downscaled.
     * @param imageUrl Image url string
     * @param maxWidth Max width of downscaled image
     * @param maxHeight Max height of downscaled image
     * @return Object of Bitmap
     * @throws KSException
     */
    @Override
    public Bitmap loadImage(String imageUrl, int maxWidth, int maxHeight) throws KSException {
        Log.v(LOG_TAG, "loadImage " + imageUrl);

        if (TextUtils.isEmpty(imageUrl)) {
            throw transport.getLocalizedException(502);
        }

        // The size limits go to the request builder unchanged. No range check is made here, so
        // zero or negative values reach it as given.
        KSImageRequest request = requestBuilder.buildImageRequest(imageUrl, maxWidth, maxHeight);

        return sendImageRequest(request);
    }

    /**
     * Loading image by url. If picture is too big it will be downscaled.
     * @param imageUrl Image url string
     * @param maxWidth Max width of downscaled image
     * @param maxHeight Max height of downscaled image
     * @param callback
     * @return Future<Object of Bitmap>
     */
    @Override
    public Future<Bitmap> loadImageAsync(final String imageUrl, final int maxWidth, final int maxHeight, VPNUCallback<Bitmap> callback) {
        return client.submitTask(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return loadImage(imageUrl, maxWidth, maxHeight);
            }
        }, callback);
    }

    private Bitmap sendImageRequest(KSImageRequest request) throws KSException {
        KSImageResponse imageResponse = transport.sendImageRequest(request);

        // A response without a bitmap becomes an exception with code 1000, so callers get either a
        // bitmap or a KSException.
        if (imageResponse.getBitmap() == null) {
            throw transport.getLocalizedException(1000);
        }

        return imageResponse.getBitmap();
    }
}
