/*
 * Passes WebView chrome events for one NinjaWebView on to that view, its tab session and its
 * browser controller, and runs the geolocation permission flow. The constructor registers with
 * PermissionManager so that permission results reach this client. A site's location request is
 * held in pendingGeolocationPrompt. If fine-location permission is missing, it is requested with
 * code 666 and the flow waits for onPermissionGranted or onPermissionDenied; otherwise an
 * allow/deny dialog is shown at once. The dialog answers WebView's callback, and WebView's
 * hide-prompt event dismisses the dialog and drops any pending request.
 */
package com.dordezo.privatebrowser.app.browser;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.security.permissions.PermissionManager;
import com.dordezo.privatebrowser.app.security.permissions.PermissionsObserver;
import com.dordezo.privatebrowser.app.views.NinjaWebView;

/**
 * Customized {@link WebChromeClient} for use with {@link NinjaWebView}.
 */
public class NinjaWebChromeClient extends WebChromeClient implements PermissionsObserver {
    private static final String LOG_TAG = NinjaWebChromeClient.class.getSimpleName();

    private NinjaWebView ninjaWebView;
    /**
     * Set only while an OS location permission request is outstanding; grant, denial and
     * hide-prompt all clear it.
     */
    private GeolocationPrompt pendingGeolocationPrompt;
    /**
     * Kept so that onGeolocationPermissionsHidePrompt can dismiss a dialog that is still open.
     */
    private MaterialDialog geolocationDialog;

    public NinjaWebChromeClient(NinjaWebView webView) {
        ninjaWebView = webView;

        // After registration, PermissionManager results reach onPermissionGranted and
        // onPermissionDenied below, which act only on request code 666.
        PermissionManager.getInstance().registerPermissionObserver(this);
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Returning false tells WebView that no new window was created, and resultMsg is never
        // sent.
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        ninjaWebView.update(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Record can be null. When it is set, its URL is refreshed from getState() and saved
        // through SessionManager before the title goes to the view.
        if (ninjaWebView.record != null){
            ninjaWebView.record.setURL(ninjaWebView.getState());
            SessionManager.getInstance().updateTabPage(ninjaWebView.record);
        }
        ninjaWebView.update(title, view.getUrl());
    }

    @Deprecated
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        ninjaWebView.getBrowserController().onShowCustomView(view, requestedOrientation, callback);
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        ninjaWebView.getBrowserController().onShowCustomView(view, callback);
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        WebViewController controller = ninjaWebView.getBrowserController();
        // With no controller the event is not forwarded, but super still runs.
        if(controller != null) {
            controller.onHideCustomView();
        }
        super.onHideCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams){
        WebViewController controller = ninjaWebView.getBrowserController();
        if(controller != null) {
            // The page's callback is handed to the controller, which answers it.
            controller.showFileChooser(filePathCallback, fileChooserParams);
        }

        // Returning true tells the WebView that filePathCallback will be answered by this side,
        // which only a controller can do.
        return controller != null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        pendingGeolocationPrompt = new GeolocationPrompt(origin, callback);

        // If a permission request was started, the prompt stays pending and onPermissionGranted
        // shows the dialog later.
        if (needGeolocationPermission()) {
            return;
        }

        showGeolocationPromptDialog(pendingGeolocationPrompt);
        // The dialog's lambdas now hold the prompt, so the pending field can be dropped.
        pendingGeolocationPrompt = null;
    }

    private boolean needGeolocationPermission () {
        if (!PermissionManager.getInstance().isObtained(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Code 666 must match the cases in onPermissionGranted and onPermissionDenied; change
            // all three together.
            PermissionManager.getInstance().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 666);
            return true;
        }
        return false;
    }

    private void showGeolocationPromptDialog(GeolocationPrompt prompt) {
        // Null when nothing is pending, such as a grant that arrives after hide-prompt already
        // cleared the request.
        if (prompt == null) {
            return;
        }

        Context context = ninjaWebView.getContext();
        geolocationDialog = new MaterialDialog.Builder(ninjaWebView.getContext())
            .title(context.getString(R.string.S_ATTENTION))
            .content(prompt.origin + "\n" + context.getString(R.string.S_LOCATION_PROMPT_FOR_SITE))
            .positiveText(context.getString(R.string.S_ALLOW))
            .onPositive((dialog, which) -> {
                // invoke takes origin, allow and retain: Allow also asks WebView to remember the
                // grant, while Don't allow passes retain false so the site can ask again.
                prompt.callback.invoke(prompt.origin, true, true);
            })
            .negativeText(context.getString(R.string.S_DONT_ALLOW))
            .onNegative((dialog, which) -> prompt.callback.invoke(prompt.origin, false, false))
            .theme(Theme.LIGHT)
            .canceledOnTouchOutside(true)
            .build();
        geolocationDialog.show();
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (geolocationDialog != null) {
            // The field is cleared as well, so a second hide event does nothing.
            geolocationDialog.dismiss();
            geolocationDialog = null;
        }

        pendingGeolocationPrompt = null;
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        LogUtil.v(LOG_TAG, "onReceivedIcon " + icon.getWidth() + " x " + icon.getHeight());
        // The favicon goes to the view's preview, not to the tab record.
        ninjaWebView.getPreview().setFavicon(icon);
    }

    @Override
    public void onPermissionGranted(String[] perms, int requestCode) {
        switch (requestCode){
            // Only this code is handled; results for any other request code fall through
            // unchanged.
            case 666:
                showGeolocationPromptDialog(pendingGeolocationPrompt);
                pendingGeolocationPrompt = null;
                break;
        }
    }

    @Override
    public void onPermissionDenied(String[] perms, int requestCode) {
        switch (requestCode){
            case 666:
                // Denial drops the pending request without calling its callback.
                pendingGeolocationPrompt = null;
                break;
        }
    }


    /**
     * Pairs a site origin with WebView's callback so the answer can be given after an asynchronous
     * permission request.
     */
    class GeolocationPrompt {
        String origin;
        GeolocationPermissions.Callback callback;

        GeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
            this.origin = origin;
            this.callback = callback;
        }
    }
}
