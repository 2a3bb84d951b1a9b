/*
 * Generic callback for an asynchronous operation: it receives a result of type T on success, or a
 * KSException on failure.
 */
package com.dordezo.privatebrowser.app.dordezo;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

public interface AsyncOperationListener<T> {
    void onCompleted(T result);
    void onException(KSException ex);
}
