/*
 * A process-wide singleton that shows and hides one indeterminate progress dialog over the
 * activity passed to init. Each call posts its work through a Handler on that activity's main
 * looper, so callers on any thread have the dialog touched only on the UI thread. init must run
 * before any show or hide, because the handler is created there. Each posted task first checks
 * that the activity is still alive; otherwise it only drops the dialog reference. Only one dialog
 * is tracked at a time, and showing a new one dismisses a visible one.
 */
package com.dordezo.privatebrowser.app.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.dordezo.privatebrowser.app.activity.AbstractActivity;

public class ProgressDialogController {

    private static ProgressDialogController ourInstance = new ProgressDialogController();
    private AbstractActivity mActivity;
    private Handler handler;
    /**
     * Written only inside runnables posted to the main looper.
     */
    private volatile ProgressDialog progressDialog;

    public static ProgressDialogController getInstance() {
        return ourInstance;
    }

    private ProgressDialogController() {
    }

    /**
     * A later init replaces both the activity and the handler, so any later call binds to the most
     * recent activity.
     */
    public void init(AbstractActivity activity) {
        mActivity = activity;
        handler = new Handler(mActivity.getMainLooper());
    }

    /**
     * synchronized covers only the posting. The dialog work runs later on the UI thread in post
     * order, so a show followed by a hide from one thread runs in that order.
     */
    public synchronized void showProgressDialog(final String message, final boolean isCancelable) {
        runOnUiThread(() -> {
            // With a dead or finishing activity there is no usable window for a dialog. The
            // reference is cleared so that a later hide does nothing.
            if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
                progressDialog = null;
                return;
            }

            // A previous dialog that is still visible is closed so only one is on screen. One that
            // is no longer showing is simply replaced.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = new ProgressDialog(mActivity);

            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(isCancelable);
            progressDialog.show();
        });
    }

    public synchronized void showProgressDialog(final String message, final boolean isCancelable, final DialogInterface.OnDismissListener onDismissListener) {
        runOnUiThread(() -> {
            if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
                progressDialog = null;
                return;
            }

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = new ProgressDialog(mActivity);

            progressDialog.setMessage(message);
            // The listener also fires when a later show call dismisses this dialog to replace it,
            // not only on hide or user cancel.
            progressDialog.setOnDismissListener(onDismissListener);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(isCancelable);
            progressDialog.show();
        });
    }

    public synchronized void hideProgressDialog() {
        runOnUiThread(() -> {
            if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
                progressDialog = null;
                return;
            }

            // A dialog the user already cancelled is not showing, so its reference is kept until
            // the next show replaces it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

    /**
     * Always posts, even when already on the main thread, so the work runs after the current
     * message and never inline.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }
}
