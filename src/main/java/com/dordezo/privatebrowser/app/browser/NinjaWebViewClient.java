/*
 * Acts as the WebView client for one NinjaWebView. It sends mail, phone, intent and market links
 * to other apps, blocks ad requests, records finished pages in history, refreshes the tab cover
 * image, and answers SSL, HTTP-auth, form-resubmission and load-error events with dialogs or a
 * fallback page. Each ordinary navigation through shouldOverrideUrlLoading sets the white flag.
 * Both shouldInterceptRequest overloads read that flag together with enable, so a whitelisted page
 * turns off blocking for every resource request that follows it. The error page HTML is read once
 * in the constructor and reused by onReceivedError.
 */
package com.dordezo.privatebrowser.app.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dordezo.privatebrowser.Browser.AdBlock;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.BrowserUnit;
import com.dordezo.privatebrowser.Unit.IntentUnit;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.managers.DialogManager;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.standalone.NetworkChangeReceiver;
import com.dordezo.privatebrowser.app.util.Constants;
import com.dordezo.privatebrowser.app.util.ViewUtils;
import com.dordezo.privatebrowser.app.views.NinjaWebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class NinjaWebViewClient extends WebViewClient {

    // Log tag
    private static final String LOG_TAG = NinjaWebViewClient.class.getSimpleName();

    // Host NinjaWebView
    private NinjaWebView ninjaWebView;
    /**
     * Static, so all instances share it, and each new instance overwrites it with the context of
     * its own view.
     */
    private static Context context;

    // Ad BlocK
    private AdBlock adBlock;
    /**
     * True when adBlock whitelists the last URL that passed through shouldOverrideUrlLoading;
     * while it is true, no request is blocked.
     */
    private boolean white;
    /**
     * Master switch for ad blocking, on by default and changed only through enableAdBlock.
     */
    private boolean enable;

    /**
     * HTML shown in place of a failed page; it stays empty if the asset cannot be opened.
     */
    String failingPageContent;


    public NinjaWebViewClient(NinjaWebView ninjaWebView) {
        this.ninjaWebView = ninjaWebView;
        this.context = ninjaWebView.getContext();
        this.adBlock = ninjaWebView.getAdBlock();
        this.white = false;
        enable = true;

        StringBuilder buf = new StringBuilder();

        InputStream errorFailIS;
        BufferedReader bufReader;

        String str;
        try {
            errorFailIS = context.getAssets().open("error_page/index.html");
            bufReader = new BufferedReader(new InputStreamReader(errorFailIS, "UTF-8"));
            // readLine drops line terminators, so the lines are joined with no breaks between
            // them; an IOException partway keeps whatever was already read.
            while ((str = bufReader.readLine()) != null) {
                buf.append(str);
            }
            bufReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        failingPageContent = buf.toString();
    }

    /**
     * The value set here lasts only until the next navigation, because shouldOverrideUrlLoading
     * recomputes it.
     */
    public void updateWhite(boolean white) {
        this.white = white;
    }

    public void enableAdBlock(boolean enableAdBlock) {
        enable = enableAdBlock;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogUtil.v(LOG_TAG, "onPageStarted ");
        // The title can still be null or empty when loading starts, so the placeholder
        // album_untitled string is shown instead.
        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
            ninjaWebView.update(view.getTitle(), url);
        } else {
            ninjaWebView.update(context.getString(R.string.album_untitled), url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // History is written only when prepareRecord says this page should be recorded.
        if(ninjaWebView.prepareRecord()) {
            LogUtil.v(LOG_TAG, "add record to history");
            Bitmap currentFavicon = ninjaWebView.getLastLoadedBitmap();
            // Named after the current time in milliseconds, so calls made in different
            // milliseconds get different file names.
            String faviconFilename = System.currentTimeMillis() + ".png";

            // The favicon name is stored only if a bitmap exists and writing it to a file
            // succeeded; otherwise the record gets no file name.
            if (currentFavicon != null && BrowserUnit.bitmap2File(ninjaWebView.getContext(), currentFavicon, faviconFilename)) {
                // When the current row already has this URL, it is updated in place instead of
                // adding a second history entry for the same page.
                if (ninjaWebView.currentHistoryRow != null && ninjaWebView.currentHistoryRow.getURL().equals(ninjaWebView.getUrl())) {
                    ninjaWebView.currentHistoryRow.setTitle(ninjaWebView.getTitle());
                    ninjaWebView.currentHistoryRow.setFilename(faviconFilename);
                    HistoryManager.getInstance().updateHistoryItem(ninjaWebView.currentHistoryRow);
                }
                else {
                    ninjaWebView.currentHistoryRow = new Record(ninjaWebView.getTitle(), ninjaWebView.getUrl(), faviconFilename, System.currentTimeMillis());
                    HistoryManager.getInstance().addHistoryItem(ninjaWebView.currentHistoryRow);
                }
            } else {
                if (ninjaWebView.currentHistoryRow != null && ninjaWebView.currentHistoryRow.getURL().equals(ninjaWebView.getUrl())) {
                    ninjaWebView.currentHistoryRow.setTitle(ninjaWebView.getTitle());
                    HistoryManager.getInstance().updateHistoryItem(ninjaWebView.currentHistoryRow);
                }
                else {
                    ninjaWebView.currentHistoryRow = new Record(ninjaWebView.getTitle(), ninjaWebView.getUrl(), null, System.currentTimeMillis());
                    HistoryManager.getInstance().addHistoryItem(ninjaWebView.currentHistoryRow);
                }
            }

            // The controller can be null; when it exists, autocomplete is refreshed so it sees the
            // history change.
            if (ninjaWebView.getBrowserController() != null){
                ninjaWebView.getBrowserController().updateAutoComplete();
            }
        }

        // Automatic image loading is always switched back on once a page finishes, whatever turned
        // it off.
        if (!ninjaWebView.getSettings().getLoadsImagesAutomatically()) {
            ninjaWebView.getSettings().setLoadsImagesAutomatically(true);
        }

        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
            ninjaWebView.update(view.getTitle(), url);
        } else {
            ninjaWebView.update(context.getString(R.string.album_untitled), url);
        }

        // invalidate redraws directly, while postInvalidate schedules the redraw through the
        // view's message queue.
        if (ninjaWebView.isForeground()) {
            ninjaWebView.invalidate();
        } else {
            ninjaWebView.postInvalidate();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.v(LOG_TAG, "shouldOverrideUrlLoading");

        // This local context is the view's own context and hides the static field.
        Context context = view.getContext();
        PackageManager pm = context.getPackageManager();

        if (url.startsWith("mailto:")) {
            final Intent emailIntent = IntentUnit.getEmailIntent(MailTo.parse(url));

            // Checking resolveActivity first avoids calling startActivity with no receiver.
            // Without an email app, a dialog offers to load a store search page in this view, and
            // Cancel does nothing.
            if (pm.resolveActivity(emailIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(emailIntent);
            } else {
                Activity activity = ViewUtils.getActivityFromView(view);
                if (activity != null) {
                    DialogManager.getInstance().showDialog(activity, 0,
                            R.string.EMAIL_APPS_NOT_FOUND_ANDROID,
                            R.string.S_CANCEL, R.string.S_OPEN,
                            (dialog1, which) -> {
                            },
                            (dialog12, which) -> view.loadUrl(Constants.EMAIL_APP_SEARCH_GOOGLE_PLAY));
                }
            }
            // Returning true tells the WebView the URL was handled, so it does not try to load the
            // mailto link itself.
            return true;
        }
        if (url.startsWith("tel:")) {
            final Intent tellIntent = IntentUnit.getTelIntent(url);

            if (pm.resolveActivity(tellIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(tellIntent);
            } else {
                Activity activity = ViewUtils.getActivityFromView(view);
                if (activity != null) {
                    DialogManager.getInstance().showDialog(activity, 0,
                            R.string.DIAL_PHONE_APPS_NOT_FOUND_ANDROID,
                            R.string.S_CANCEL, R.string.S_OPEN,
                            (dialog1, which) -> {
                            },
                            (dialog12, which) -> view.loadUrl(Constants.DIAL_PHONE_APP_SEARCH_GOOGLE_PLAY));
                }
            }
            return true;
        }
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Only allow browsable targets, without an explicit component or selector
                    view.stopLoading();
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    context.startActivity(intent);
                    return true;
                }
            } catch (URISyntaxException e) {
                LogUtil.e(LOG_TAG, "Can't resolve intent://");
            } catch (ActivityNotFoundException e) {
                LogUtil.e(LOG_TAG, "Can't resolve intent://");
            }
        } else if (url.startsWith("market://")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(intent);
            } else {
                Uri uri = Uri.parse(url);
                view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
            }
            return true;
        }

        // Every ordinary navigation recomputes white, replacing any value set through updateWhite.
        white = adBlock.isWhite(url);
        RateUsManager.getInstance().pageOpened(url);
        // The default implementation returns false, so the WebView loads the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Each request asks for a cover refresh, and updateCover merges these into at most one
        // pending capture.
        updateCover();
        // A blocked request gets an empty text/plain body instead of the network response.
        if (enable && !white && adBlock.isAd(url)) {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
        updateCover();
        // The version check guards the Lollipop request API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && enable && !white && adBlock.isAd(request.getUrl().toString())) {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
        }
        return super.shouldInterceptRequest(view, request);
    }

    private static final long MAX_COVER_UPDATE_DELAY_MILLISEC = 500L;
    private boolean coverUpdating = false;
    /**
     * The first call sets coverUpdating and posts a capture 500 ms later. Calls made before that
     * capture runs are ignored, so a burst of requests yields at most one capture per half second.
     */
    private void updateCover() {
        if (!coverUpdating) {
            coverUpdating = true;
            ninjaWebView.postDelayed( () -> {
                ninjaWebView.setAlbumCover(ViewUnit.capture(ninjaWebView, ViewUnit.dimenTabWidth, ViewUnit.dimenTabHeight, false, Bitmap.Config.RGB_565));
                // The flag is cleared only after the capture, which reopens the window for the
                // next refresh.
                coverUpdating = false;
            }, MAX_COVER_UPDATE_DELAY_MILLISEC);
        }
    }

    @Override
    public void onFormResubmission(WebView view, final Message dontResend,
                                   final Message resend) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        // The dialog can only be closed with a button, so exactly one of the two messages is
        // always sent.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_title_resubmission);
        builder.setMessage(R.string.dialog_content_resubmission);
        builder.setPositiveButton(R.string.dialog_button_positive, (dialog, which) -> resend.sendToTarget());
        builder.setNegativeButton(R.string.dialog_button_negative, (dialog, which) -> dontResend.sendToTarget());
        builder.create().show();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        // SSL_UNTRUSTED errors go straight to cancel at the else branch without a dialog. Every
        // other primary error lets the user choose.
        if (error.getPrimaryError() != SslError.SSL_UNTRUSTED) {
            Activity activity = ViewUtils.getActivityFromView(view);
            // The dialog needs an Activity; without one, the handler is cancelled so the request
            // still gets an answer.
            if (activity == null){
                handler.cancel();
                return;
            }
            ViewGroup dialogView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.certificate_error_dialog, null, false);
            TextView expandableView = dialogView.findViewById(R.id.expandableTextView);
            // Primary errors not matched by the switch are shown as UNKNOWN.
            String errorText = "UNKNOWN";
            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    errorText = "SSL_DATE_INVALID";
                    break;
                case SslError.SSL_EXPIRED:
                    errorText = "SSL_EXPIRED";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorText = "SSL_IDMISMATCH";
                    break;
                case SslError.SSL_INVALID:
                    errorText = "SSL_INVALID";
                    break;
                case SslError.SSL_NOTYETVALID:
                    errorText = "SSL_NOTYETVALID";
                    break;
            }

            expandableView.setText("Caused by: " + error.getUrl() +
                    "\nValid not after: " + error.getCertificate().getValidNotAfter() +
                    "\nValid not before: " + error.getCertificate().getValidNotBefore() +
                    "\nWith error: " + errorText);

            // A destroyed activity cannot show the dialog, so the request is cancelled. The dialog
            // cannot be dismissed without a button, so CONTINUE calls proceed and cancel calls
            // cancel.
            if (!activity.isDestroyed()) {
                new MaterialDialog.Builder(activity)
                        .customView(dialogView, true)
                        .positiveText("CONTINUE")
                        .theme(Theme.LIGHT)
                        .cancelable(false)
                        .onNegative((dialog, which) -> handler.cancel())
                        .negativeText(android.R.string.cancel)
                        .onPositive((dialog, which) -> handler.proceed())
                        .build()
                        .show();
            } else {
                handler.cancel();
            }
        } else {
            handler.cancel();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        String errorMessage = "errorCode = " + errorCode + " description = " + description + " failingUrl - " + failingUrl;

        LogUtil.e(LOG_TAG, "onReceivedError " + errorMessage);
        // Failures of inline data:text/html pages return here, and no replacement page is loaded
        // over them.
        if (!TextUtils.isEmpty(failingUrl) && failingUrl.startsWith("data:text/html"))
            return;
        // With a network connection, a host-lookup failure becomes a search and other errors show
        // the error page. Without a connection, the error page is always shown.
        if (NetworkChangeReceiver.isNetworkAvailable()) {
            if (errorCode == ERROR_HOST_LOOKUP) {
                failingUrl = failingUrl.replaceFirst("^(http://www\\.|http://|www\\.)", "");
                try {
                    failingUrl = URLEncoder.encode(failingUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ninjaWebView.loadUrl("https://www.google.com/search?q=" + failingUrl);
            }
            else {
                // The failing URL is passed as both base URL and history URL, so the error page
                // appears under the address that failed.
                ninjaWebView.loadDataWithBaseURL(failingUrl, failingPageContent, "text/html", "utf-8", failingUrl);
           }
        }
        else {
            ninjaWebView.loadDataWithBaseURL(failingUrl, failingPageContent, "text/html", "utf-8", failingUrl);
        }

    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                                          final String host, final String realm) {
        // The dialog shows the host name and collects a username and password.
        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(view.getContext())
                .inflate(R.layout.http_auth_request_dialog, null, false);
        TextView siteView = dialogView.findViewById(R.id.authSite);
        EditText usernameET = dialogView.findViewById(R.id.loginHTTPAuth);
        EditText passwordET = dialogView.findViewById(R.id.passwordHTTPAuth);
        siteView.setText(host);
        MaterialDialog dialog = new MaterialDialog.Builder(view.getContext())
                .customView(dialogView, true)
                .positiveText(PrivateBrowserApplication.getInstance().getApplicationContext().getString(R.string.S_OK))
                .theme(Theme.LIGHT)
                .cancelable(false)
                .onNegative((dialog1, which) -> {
                    // Cancel hides the keyboard and cancels the handler, so the request fails
                    // without credentials.
                    ViewUnit.hideSoftInput(usernameET);
                    handler.cancel();})
                .negativeText(android.R.string.cancel)
                .onPositive((dialog1, which) -> {
                    // The typed credentials are passed to the handler as entered, and the keyboard
                    // is hidden afterwards.
                    handler.proceed(usernameET.getText().toString(),
                            passwordET.getText().toString());
                    ViewUnit.hideSoftInput(usernameET);})
                .build();
        // The keyboard is requested for the username field before the dialog is shown.
        ViewUnit.showSoftInput(usernameET);
        dialog.show();
    }
}
