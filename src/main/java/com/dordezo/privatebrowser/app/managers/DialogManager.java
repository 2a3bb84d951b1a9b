/*
 * Shows and dismisses the app's alert dialogs through one process-wide instance that keeps a
 * reference to at most one current AlertDialog. Every show method first returns early when the
 * activity is null, destroyed or finishing. Otherwise it dismisses the current dialog and then, on
 * the UI thread, builds and shows a new one whose reference replaces the field. String resource
 * ids are resolved through the application context stored by init, so init should run before any
 * show call; otherwise every text comes out empty. The overloads differ only in which texts are
 * ids or strings, and in how many buttons and listeners they wire up.
 */
package com.dordezo.privatebrowser.app.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.SplashScreenActivity;

public class DialogManager {
    private static final String LOG_TAG = DialogManager.class.getSimpleName();

    /**
     * Created lazily under the class lock by getInstance and never replaced afterwards.
     */
    private static DialogManager instance;
    /**
     * The most recently created dialog, shown or not; hideAlert and isDialogVisible act only on
     * this one reference.
     */
    private AlertDialog dialog;
    /**
     * Application context used by getString, so resolving text does not depend on the activity
     * that is passed in.
     */
    private Context application;

    /**
     * Resets state for a new activity: it stores the application context, dismisses any leftover
     * dialog except when the activity is the splash screen, and forgets the dialog reference.
     */
    public void init(Activity activity) {
        application = PrivateBrowserApplication.getInstance().getApplicationContext();

        if (!(activity instanceof  SplashScreenActivity)) {
            hideAlert(activity);
        }
        // With the reference cleared, isDialogVisible reports false until a later show call
        // assigns a new dialog.
        dialog = null;
    }

    private DialogManager() {
    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }

        return instance;
    }

    /**
     * The dismissal is posted through runOnUiThread because the show methods may be called off the
     * UI thread; a null activity makes this a no-op.
     */
    public void hideAlert(final Activity activity) {
        if (activity == null) {
            return ;
        }

        // The visibility check runs inside the posted task, so it sees whatever dialog the field
        // holds when the task runs, not when hideAlert was called.
        activity.runOnUiThread(() -> {
            if (isDialogVisible()) {
                dialog.dismiss();
            }
        });
    }

    public void showErrorAlert(final Activity activity, final int message) {
        showErrorAlert(activity, message, null);
    }

    public void showErrorAlert(final Activity activity, final String message) {
        showErrorAlert(activity, message, null);
    }

    /**
     * Private bridge that resolves the id to text; it lets the public int overload share the
     * string path that takes a listener.
     */
    private void showErrorAlert(final Activity activity, final int message, DialogInterface.OnClickListener listener) {
        showErrorAlert(activity, getString(message), listener);
    }

    /**
     * Error alerts have a single close button and are the only dialogs built with cancelable set
     * to true.
     */
    public void showErrorAlert(final Activity activity, final String message, final DialogInterface.OnClickListener listener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        // hideAlert and the creation both go through runOnUiThread. On the UI thread both run at
        // once in order, and off it they queue in order, so the old dialog is dismissed before the
        // new reference overwrites the field.
        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(R.string.S_ERROR), message, getString(R.string.S_CLOSE), listener, true));
    }

    public void showWarningAlert(final Activity activity, final int message) {
        showWarningAlert(activity, message, null);
    }

    public void showWarningAlert(final Activity activity, final String message) {
        showWarningAlert(activity, message, null);
    }

    public void showWarningAlert(final Activity activity, final int message, DialogInterface.OnClickListener listener) {
        showWarningAlert(activity, getString(message), listener);
    }

    /**
     * Single OK button like an error alert, but not cancelable, so the user has to press the
     * button to close it.
     */
    public void showForceWarningAlert(final Activity activity, final String message, final DialogInterface.OnClickListener listener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(R.string.S_ATTENTION), message,  getString(R.string.S_OK), listener, false));
    }

    public void showWarningAlert(final Activity activity, final String message, final DialogInterface.OnClickListener listener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        // Two buttons: close as the negative button with no listener, and OK as the positive
        // button that carries the caller's listener.
        activity.runOnUiThread(() ->  dialog = createDialog(activity, getString(R.string.S_ATTENTION), message,  getString(R.string.S_CLOSE), getString(R.string.S_OK), null, listener));
    }

    /**
     * Three-button warning. Close becomes the negative button with no listener, neutral maps to
     * the middle button and positive to the confirming one.
     */
    public void showWarningAlert(final Activity activity, final int message, final int neutral, final int positive, final DialogInterface.OnClickListener neutralListener, final DialogInterface.OnClickListener positiveListener) {
        showDialog(activity, R.string.S_ATTENTION, message, R.string.S_CLOSE, neutral, positive, null, neutralListener, positiveListener);
    }

    /**
     * With ints only, this resolves to the public seven-argument showDialog: cancel text on the
     * negative button with no listener, and the caller's positive text and listener.
     */
    public void showWarningAlert(final Activity activity, final int message, final int positive, final DialogInterface.OnClickListener positiveListener) {
        showDialog(activity, R.string.S_ATTENTION, message, R.string.S_CANCEL, positive, null, positiveListener);
    }

    /**
     * Single-button dialog that cannot be cancelled; a title or message of null text is simply
     * skipped by createDialog.
     */
    public void showDialog(final Activity activity, final int title, final int message, final int ok, final DialogInterface.OnClickListener listener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(title), getString(message), getString(ok), listener, false));
    }

    public void showDialog(final Activity activity, final String title, final String message, final int okButton, final DialogInterface.OnClickListener listener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, title, message, getString(okButton), listener, false));
    }

    public void showDialog(final Activity activity, final int title, final String message, final int okButton, final DialogInterface.OnClickListener listener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(title), message, getString(okButton), listener, false));
    }

    /**
     * View-based variant. The caller's view replaces the message and the dialog gets a cancel and
     * an OK button.
     */
    private void showDialog(final Activity activity, final int title, final View view, final int cancel, final int ok, final DialogInterface.OnClickListener cancelListener, final DialogInterface.OnClickListener oklistener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(title), view, getString(cancel), getString(ok), cancelListener, oklistener));
    }

    /**
     * The argument order here puts okButton before title, unlike the other overloads; swapping ids
     * compiles silently because all are int.
     */
    public void showDialog(final Activity activity, final int okButton, final int title, final int message, final int cancel, DialogInterface.OnClickListener listener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(title), getString(message), getString(cancel), getString(okButton), null, listener));
    }

    public void showDialog(final Activity activity, final int title, final int message, final int cancel, final int ok, final DialogInterface.OnClickListener cancelListener, final DialogInterface.OnClickListener oklistener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(title), getString(message), getString(cancel), getString(ok), cancelListener, oklistener));
    }

    public void showDialog(final Activity activity, final int title, final String message, final int cancel, final int ok, final DialogInterface.OnClickListener cancelListener, final DialogInterface.OnClickListener oklistener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(title), message, getString(cancel), getString(ok), cancelListener, oklistener));
    }

    /**
     * Feeds the three-button createDialog: mail becomes the negative button, folder the neutral
     * one and ok the positive one.
     */
    private void showDialog(final Activity activity, final int title, final int message, final int mail, final int folder, final int ok, final DialogInterface.OnClickListener mailListener, final DialogInterface.OnClickListener folderListener, final DialogInterface.OnClickListener okListener) {
        if ((activity == null) || (activity.isDestroyed()) || (activity.isFinishing())) {
            return ;
        }

        hideAlert(activity);
        activity.runOnUiThread(() -> dialog = createDialog(activity, getString(title), getString(message), getString(mail), getString(folder), getString(ok), mailListener, folderListener, okListener));
    }

    /**
     * True only when a dialog was created and is still on screen; a dialog created while its
     * activity was finishing is never shown and reports false.
     */
    public boolean isDialogVisible() {
        return (dialog != null) && (dialog.isShowing());
    }

    /**
     * Returns "" when init has not run yet, instead of throwing, and for id 0 (no text).
     */
    private String getString(int stringId) {
        String result = "";

        if (application != null && stringId != 0) {
            result = application.getString(stringId);
        }

        return result;
    }

    /**
     * Builds a one-button dialog. Unlike the two-button builders it checks only for null, so an
     * empty title string still sets an empty title.
     */
    private AlertDialog createDialog(final Activity activity, String title, String message, String ok, DialogInterface.OnClickListener listener, boolean isErrorAlert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BrowserAlertDialogStyle);

        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        // The dialog is dismissed before the listener runs, so a listener that opens another
        // dialog through this manager does not find this one still showing.
        builder.setPositiveButton(ok, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (listener != null) {
                listener.onClick(dialogInterface, which);
            }
        });

        AlertDialog dialog =  builder.create();
        // Only error alerts can be closed with back or an outside tap; warnings and plain dialogs
        // built here need their button.
        dialog.setCancelable(isErrorAlert);

        // Show is skipped when the activity is finishing, but the dialog is still returned and
        // stored in the field.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Uses the caller's view as the body instead of a message; the title is set only when it is
     * non-empty.
     */
    private AlertDialog createDialog(final Activity activity, String title, View view, String cancel, String ok, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener oklistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BrowserAlertDialogStyle);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setNegativeButton(cancel, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (cancelListener != null) {
                cancelListener.onClick(dialogInterface, which);
            }
        });

        builder.setPositiveButton(ok, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (oklistener != null) {
                oklistener.onClick(dialogInterface, which);
            }
        });

        builder.setView(view);
        AlertDialog dialog =  builder.create();
        dialog.setCancelable(false);

        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Two-button dialog that cannot be cancelled: negative button for cancel, positive button for
     * OK, each dismissing before its listener runs.
     */
    private AlertDialog createDialog(final Activity activity, String title, String message, String cancel, String ok, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener oklistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BrowserAlertDialogStyle);

        // The empty check matters because getString returns "" for id 0 or before init. For
        // example, a title id of 0 leaves the dialog with no title bar text rather than an empty
        // one.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        builder.setNegativeButton(cancel, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (cancelListener != null) {
                cancelListener.onClick(dialogInterface, which);
            }
        });

        builder.setPositiveButton(ok, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (oklistener != null) {
                oklistener.onClick(dialogInterface, which);
            }
        });

        AlertDialog dialog =  builder.create();
        dialog.setCancelable(false);

        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Three-button dialog with a negative, a neutral and a positive button; only null title or
     * message is skipped here.
     */
    private AlertDialog createDialog(final Activity activity, String title, String message, String mail, String gmail, String ok, DialogInterface.OnClickListener mailListener, DialogInterface.OnClickListener gmailListener, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BrowserAlertDialogStyle);

        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        builder.setNegativeButton(mail, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (mailListener != null) {
                mailListener.onClick(dialogInterface, which);
            }
        });

        builder.setNeutralButton(gmail, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (gmailListener != null) {
                gmailListener.onClick(dialogInterface, which);
            }
        });

        builder.setPositiveButton(ok, (dialogInterface, which) -> {
            dialogInterface.dismiss();

            if (okListener != null) {
                okListener.onClick(dialogInterface, which);
            }
        });

        AlertDialog dialog =  builder.create();
        dialog.setCancelable(false);

        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }
}
