/*
 * Base bottom-sheet dialog fragment whose subclasses tune it through overridable hooks for peek
 * height, dimming, expand-on-show and a hint. onCreateDialog registers onShow as the show listener
 * and, if disableDim says so, makes the window non-modal and undimmed. onShow looks up the sheet
 * container, captures its BottomSheetBehavior and either expands it through expandDialog or
 * applies the peek height, then calls showHint. expandDialog installs a callback that forwards
 * state changes to onStateChanged and dismisses when the sheet is hidden, which in turn notifies
 * any registered DismissListener.
 */
package com.dordezo.privatebrowser.app.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.interfaces.DismissListener;

public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private static final String TAG = BaseBottomSheetDialogFragment.class.getSimpleName();

    /**
     * Captured in onShow. It is null before the dialog is shown, after onDestroyView, or if the
     * sheet container was not found, so every use checks it first.
     */
    private BottomSheetBehavior mBottomSheetBehavior;

    private DismissListener mDismissListener;

    @Override
    public void onDestroyView() {
        // Dropping the behavior here makes later calls to expandDialog, and the callback's
        // EXPANDED branch, skip their work instead of touching the sheet of a destroyed view.
        mBottomSheetBehavior = null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told only after the superclass has finished handling the dismissal, and
        // only if one was set.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    public void setDismissListener(DismissListener listener) {
        this.mDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet container exists only once the dialog is shown, so behavior setup is deferred
        // to onShow rather than done here.
        dialog.setOnShowListener(this::onShow);

        if (disableDim()) {
            Window window = dialog.getWindow();
            if (window != null) {
                // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach windows behind it,
                // and clearing FLAG_DIM_BEHIND leaves the content behind undimmed.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        return dialog;
    }

    public void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
        // design_bottom_sheet is the Material library's id for the frame that hosts the sheet
        // content.
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            mBottomSheetBehavior.setPeekHeight(getPeekHeight());
            // With skipCollapsed set, a sheet leaving the expanded state goes straight to hidden
            // without stopping at the collapsed peek height.
            mBottomSheetBehavior.setSkipCollapsed(true);
        }
        // When not expanding, only the peek height is applied, so the sheet opens at the
        // subclass's collapsed height.
        if (expandAtShow()) {
            expandDialog();
        } else if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setPeekHeight(getPeekHeight());
        }
        showHint();
    }

    protected void onStateChanged(int newState) {

    }

    /**
     * Can be called again by subclasses after show. Each call replaces the previous callback, and
     * it does nothing before onShow or after onDestroyView.
     */
    public void expandDialog() {
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setPeekHeight(getPeekHeight());
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    LogUtil.i(TAG, "onStateChanged newState = " + newState);
                    BaseBottomSheetDialogFragment.this.onStateChanged(newState);
                    switch (newState) {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (mBottomSheetBehavior != null) {
                                // Once expanded, the peek height reverts to automatic whatever
                                // getPeekHeight returns, and the view is relaid out to match.
                                mBottomSheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
                            }
                            if (getView() != null) {
                                getView().requestLayout();
                            }
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            // Hidden means the sheet was swiped away, so the fragment dismisses
                            // itself, which also fires the dismiss listener.
                            dismiss();
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    LogUtil.i(TAG, "onSlide slideOffset = " + slideOffset);
                }
            });
        }
    }

    /**
     * Defaults: automatic peek height, dim kept, expanded at show, no hint.
     */
    public int getPeekHeight() {
        return BottomSheetBehavior.PEEK_HEIGHT_AUTO;
    }

    public boolean disableDim() {
        return false;
    }

    public boolean expandAtShow() {
        return true;
    }

    public void showHint() {
    }
}
