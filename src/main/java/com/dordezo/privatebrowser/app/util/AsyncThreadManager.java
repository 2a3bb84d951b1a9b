/*
 * Runs background tasks only when a network is available, and watches each one against a 30-second
 * deadline. A task goes to one cached pool, while a second pool holds a watcher that blocks on the
 * task's Future. If the deadline passes, the watcher interrupts the task, hides the shared
 * progress dialog and shows the no-connection snackbar. When offline, the task never runs, and the
 * same dialog-and-snackbar path runs at once on the caller's thread.
 */
package com.dordezo.privatebrowser.app.util;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.standalone.NetworkChangeReceiver;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncThreadManager {
    /**
     * These are instance fields, so each AsyncThreadManager owns two pools that create threads on
     * demand; each pending task also ties up one watcher thread until it ends or times out.
     */
    ExecutorService executorService = Executors.newCachedThreadPool();
    ExecutorService timeoutTracker = Executors.newCachedThreadPool();

    public void submit(Runnable runnable){

        if(NetworkChangeReceiver.isNetworkAvailable()){
            final Future<?> future = executorService.submit(runnable);
            // A separate watcher keeps submit non-blocking; waiting on the Future here would stall
            // the caller.
            timeoutTracker.submit(() -> {
                try {
                    future.get(30,TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    // cancel(true) interrupts the worker thread, and the task stops only if it
                    // reacts to interruption.
                    future.cancel(true);
                    ProgressDialogController.getInstance().hideProgressDialog();
                    try {
                        // A NullPointerException from the fragment manager or context chain is
                        // swallowed, so the watcher thread ends quietly.
                        PrivateBrowserFragmentManager.getInstance().showSnackbar(PrivateBrowserApplication.getInstance().getApplicationContext().getString(R.string.S_NO_INTERNET_CONNECTION));
                    } catch (NullPointerException ne) {
                    }
                }
            });
        } else {
            ProgressDialogController.getInstance().hideProgressDialog();
            try {
                PrivateBrowserFragmentManager.getInstance().showSnackbar(PrivateBrowserApplication.getInstance().getApplicationContext().getString(R.string.S_NO_INTERNET_CONNECTION));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void submitWithDelay(Runnable runnable, long millis){
        if(NetworkChangeReceiver.isNetworkAvailable()){
            final Future<?> future = executorService.submit(runnable);
            timeoutTracker.submit(() -> {
                try {
                    // The runnable is already running, and the sleep only postpones when the
                    // 30-second wait begins. The task therefore gets millis plus 30 seconds before
                    // it is cancelled; for example, 5000 ms gives 35 s.
                    Thread.sleep(millis);
                    future.get(30,TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    future.cancel(true);
                    ProgressDialogController.getInstance().hideProgressDialog();
                    try {
                        PrivateBrowserFragmentManager.getInstance().showSnackbar(PrivateBrowserApplication.getInstance().getString(R.string.S_NO_INTERNET_CONNECTION));
                    } catch (NullPointerException ne) {
                    }
                }
            });
        } else {
            ProgressDialogController.getInstance().hideProgressDialog();
            try {
                PrivateBrowserFragmentManager.getInstance().showSnackbar(PrivateBrowserApplication.getInstance().getString(R.string.S_NO_INTERNET_CONNECTION));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }
}
