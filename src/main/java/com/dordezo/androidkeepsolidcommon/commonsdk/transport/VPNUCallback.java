/*
 * For each task submitted with a non-null callback, exactly one of onSuccess or onError is called.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

/**
 * Result of an async SDK call. It is called on the worker thread that ran the call.
 */
public interface VPNUCallback<T> {

    void onSuccess(T result);

    void onError(KSException exception);
}
