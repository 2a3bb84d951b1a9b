/*
 * Runs a blocking Callable as a task on the given executor and reports the outcome in two ways:
 * through the optional VPNUCallback and through the Future that submitTask returns. On success the
 * callback gets the value before the Future completes with it. On failure onError runs first, then
 * the same KSException is thrown so that the Future fails as well.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs blocking SDK calls on an executor. The outcome goes both to the callback and to the
 * returned Future, whose get() throws an ExecutionException wrapping the KSException on failure.
 */
public class VPNUAsyncClient {

    private static final String LOG_TAG = VPNUAsyncClient.class.getSimpleName();

    /**
     * Supplied by the caller, who owns its threads and their shutdown; this class does not stop
     * it.
     */
    private final ExecutorService executorService;

    public VPNUAsyncClient(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * The callback may be null. Any exception other than a KSException reaches the callback as a
     * KSException with code 1000.
     */
    public <T> Future<T> submitTask(final Callable<T> task, final VPNUCallback<T> callback) {
        // The lambda throws checked exceptions, so it is taken as a Callable, and its return value
        // becomes the Future's value.
        return executorService.submit(() -> {
            T result;
            try {
                result = task.call();
            } catch (KSException e) {
                Log.e(LOG_TAG, "task failed: " + e.getMessage());
                if (callback != null) {
                    callback.onError(e);
                }
                throw e;
            } catch (Exception e) {
                Log.e(LOG_TAG, "task failed: " + e.getMessage());
                KSException exception = new KSException(new KSDefaultResponse(e, 1000));
                if (callback != null) {
                    callback.onError(exception);
                }
                throw exception;
            }

            if (callback != null) {
                callback.onSuccess(result);
            }
            return result;
        });
    }
}
