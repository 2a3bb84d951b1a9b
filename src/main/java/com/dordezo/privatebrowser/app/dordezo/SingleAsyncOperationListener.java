/*
 * Callback for one asynchronous task: it receives the task's response of type E, or a KSException
 * on failure.
 */
package com.dordezo.privatebrowser.app.dordezo;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

public interface SingleAsyncOperationListener<E> {
    void onSingleTaskCompleted(E response);
    void onSingleTaskException(KSException ex);
}
