/*
 * Shows a push-notification page in an embedded WebView and routes the custom links tapped on that
 * page. onCreate reads the URL, fallback HTML and push identifier from the intent extras, reports
 * the identifier to NotificationCollector, then configures the WebView and loads either a URL or
 * the raw HTML. The WebViewClient lets http, https and ftp links load in place and claims every
 * other scheme, sending each known prefix to another screen, the office or site helpers, the store
 * helper or an email composer. Most routes end by calling the overridden finish, which always
 * returns RESULT_OK.
 */
package com.dordezo.privatebrowser.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.app.ApplicationInfoProvider;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationCollector;

import java.util.List;

public class NotifBrowserActivity extends AbstractActivity {

    private static final String LOG_TAG = NotifBrowserActivity.class.getSimpleName();

    private static final String MAIL_TO_SCHEMA_PREFIX = "mailto:";

    public static final String IN_APP_SCHEMA_PREFIX = "privatebrowser://InApp";
    public static final String KEEP_SOLID_CABINET_URL = "https://my.cabinet.example/";
    public static final String KEEP_SOLID_OFFICE_SCHEMA_PREFIX = "privatebrowser://office";
    public static final String KEEP_SOLID_SITE_SCHEMA_PREFIX = "privatebrowser://site";
    public static final String PLAY_STORE_SCHEMA_PREFIX = "privatebrowser://app_market";

    /**
     * Intent extra key whose value is passed to NotificationCollector.fireNotification when the
     * page opens.
     */
    public static final String PUSH_IDENTIFIER = "PUSH_IDENTIFIER";

    /**
     * Intent extra keys for the page URL and for the HTML to render when there is no URL.
     */
    public static String URL_INTENT_KEY = "URL_INTENT_KEY";
    public static String HTML_INTENT_KEY = "HTML_INTENT_KEY";

    private WebView myWebView;
    private ImageButton mCloseButton;

    @Override
    protected void finalize() throws Throwable {
        myWebView = null;
        super.finalize();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the dialog only while the activity is not finishing, since showing a dialog on a
     * finishing window can fail.
     */
    private void safeShowDialog(ProgressDialog dialog) {
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null rather than savedInstanceState, so no saved state is restored on recreation.
        super.onCreate(null);

        Bundle bundle = getIntent().getExtras();

        final String urlString = bundle.getString(URL_INTENT_KEY);
        final String denyErrorHtmlString = bundle.getString(HTML_INTENT_KEY);

        String loadUrl = "http://www.promo.example/push/vpn_unlim_android_boost.html";

        // The first clause makes sure the HTML is non-null whenever the URL is null, so isEmpty
        // cannot be called on null. Traces: both null keeps the default; URL null with empty HTML
        // keeps the default; URL null with non-empty HTML sets loadUrl to null, which selects the
        // loadData branch below; any non-null URL is used as given.
        if (!(denyErrorHtmlString == null && urlString == null) && (!(urlString == null && denyErrorHtmlString.isEmpty()))) {
            loadUrl = urlString;
        }

        LogUtil.d(LOG_TAG, "url = " + loadUrl);

        if(bundle.containsKey(PUSH_IDENTIFIER)){
            String identifier = bundle.getString(PUSH_IDENTIFIER);
            LogUtil.v(LOG_TAG, "remove " + PUSH_IDENTIFIER + " "+identifier);

            NotificationCollector collector = NotificationCollector.getInstance();
            // init is called only when the singleton has no context yet, so the collector is set
            // up before fireNotification uses it.
            if(collector.getContext() == null){
                collector.init();
            }
            collector.fireNotification(identifier, false);
        }

        setContentView(R.layout.simple_browser);

        mCloseButton = findViewById(R.id.close_btn);
        mCloseButton.setOnClickListener(view -> finish());

        myWebView = findViewById(R.id.webview);

        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        // Every open starts with an empty cookie store, because all cookies are removed before
        // anything loads.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        // setAllowUniversalAccessFromFileURLs exists only from API 16, and any exception it throws
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                settings.setAllowUniversalAccessFromFileURLs(false);
            } catch (Exception e) {
            }
        }

        // LOAD_NO_CACHE makes each load come from the network, not from the WebView cache.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.d(LOG_TAG, "onPageStarted " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.d(LOG_TAG, "onPageFinished " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.d(LOG_TAG, "onReceivedError " + description);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // The form is always resubmitted without asking the user.
                resend.sendToTarget();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d(LOG_TAG, "shouldOverrideUrlLoading " + url);

                // Returning false lets the WebView load http, https and ftp itself. Every other
                // scheme returns true, so the WebView never tries to load it; unmatched schemes,
                // and office or site links while logged out, are dropped.
                if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("ftp:")) {

                    if (url.startsWith(IN_APP_SCHEMA_PREFIX)) {
                        Intent intent = new Intent(NotifBrowserActivity.this, PrivateBrowserActivity.class);
                        Uri uri = Uri.parse(url);
                        String ids = uri.getQueryParameter("bundleIds");
                        LogUtil.v(LOG_TAG, "bundleIds "+ids);

                        if(!TextUtils.isEmpty(ids)) {
                            String[] itemIDS;
                            itemIDS = ids.split(",");
                            intent.putExtra(PrivateBrowserActivity.BUNDLE_IDS, itemIDS);
                        }
                        // NEW_TASK with CLEAR_TASK clears the existing task, so
                        // PrivateBrowserActivity opens in a fresh task and this screen does not
                        // stay behind it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setAction(PrivateBrowserActivity.SHOW_PURCHASES_ACTION);

                        NotifBrowserActivity.this.startActivity(intent);
                        NotifBrowserActivity.this.finish();
                    } else if (url.startsWith(KEEP_SOLID_OFFICE_SCHEMA_PREFIX)) {
                        if(AuthManager.getInstance().isLoggedIn()) {
                            LogUtil.v(LOG_TAG, "logged in");

                            // Without cached user info, login runs asynchronously and the redirect
                            // waits for its callback. On failure the cabinet URL is passed, which
                            // makes parseOfficeSchema append the link path to it.
                            if (AuthManager.getInstance().getUserInfo() == null) {
                                LogUtil.v(LOG_TAG, "should load user info");
                                AuthManager.getInstance().login(NotifBrowserActivity.this, new AsyncOperationListener<KSAccountUserInfo>() {
                                    @Override
                                    public void onCompleted(KSAccountUserInfo ksAccountUserInfo) {
                                        LogUtil.v(LOG_TAG, "User info loading onCompleted");
                                        showCabinetInBrowser(parseOfficeSchema(url, ksAccountUserInfo.getAutologinUrl()));
                                    }

                                    @Override
                                    public void onException(KSException e) {
                                        LogUtil.v(LOG_TAG, "User info loading onException");
                                        showCabinetInBrowser(parseOfficeSchema(url, KEEP_SOLID_CABINET_URL));
                                    }
                                });
                            } else {
                                LogUtil.v(LOG_TAG, "has user info");
                                showCabinetInBrowser(parseOfficeSchema(url, AuthManager.getInstance().getUserInfo().getAutologinUrl()));
                            }

                        }
                    } else if (url.startsWith(KEEP_SOLID_SITE_SCHEMA_PREFIX)) {
                        if (AuthManager.getInstance().isLoggedIn()) {
                            LogUtil.v(LOG_TAG, "logged in");
                            // Same flow as the office branch, but a failed login passes an empty
                            // autologin URL, so the site link is built without sess, usr or sig.
                            if (AuthManager.getInstance().getUserInfo() == null) {
                                LogUtil.v(LOG_TAG, "should load user info");
                                AuthManager.getInstance().login(NotifBrowserActivity.this, new AsyncOperationListener<KSAccountUserInfo>() {
                                    @Override
                                    public void onCompleted(KSAccountUserInfo ksAccountUserInfo) {
                                        LogUtil.v(LOG_TAG, "User info loading onCompleted");
                                        showCabinetInBrowser(parseSiteSchema(url, ksAccountUserInfo.getAutologinUrl()));
                                    }

                                    @Override
                                    public void onException(KSException e) {
                                        LogUtil.v(LOG_TAG, "User info loading onException");
                                        showCabinetInBrowser(parseSiteSchema(url, ""));
                                    }
                                });
                            } else {
                                LogUtil.v(LOG_TAG, "has user info");
                                showCabinetInBrowser(parseSiteSchema(url, AuthManager.getInstance().getUserInfo().getAutologinUrl()));
                            }
                        }
                    }
                    else if (url.startsWith(PLAY_STORE_SCHEMA_PREFIX)) {
                        handlePlayStoreSchema(url);
                    }
                    else if(url.startsWith(MAIL_TO_SCHEMA_PREFIX)) {
                        // The mailto link is turned into an ACTION_SEND intent with the address,
                        // subject and body. CC is added only when the link contains one.
                        MailTo mailTo = MailTo.parse(url);

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        if (mailTo.getCc() != null) {
                            emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                        }
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
                        startActivity(emailIntent);
                    }

                    return true;
                }

                return false;

            }
        });

        if (loadUrl != null) {
            LogUtil.v(LOG_TAG, "Url: " + loadUrl);
            myWebView.loadUrl(loadUrl);
        } else if (denyErrorHtmlString != null) {
            String html = denyErrorHtmlString;
            String mimeType = "text/html";
            String encoding = "UTF-8";
            myWebView.loadData(html, mimeType, encoding);
        }
    }

    public static String parseOfficeSchema(String url, String autologinUrl) {
        String lastPath = "";

        // replace removes every occurrence of the prefix, not only the leading one.
        url = url.replace(KEEP_SOLID_OFFICE_SCHEMA_PREFIX, "");

        if(url.length() > 1) {
            if (url.startsWith("/")) {
                lastPath = url.substring(1);
                if (lastPath.endsWith("/")) {
                    lastPath = lastPath.substring(0, lastPath.length() - 1);
                }

                if(autologinUrl.equals(KEEP_SOLID_CABINET_URL)) {
                    autologinUrl += lastPath;
                }else {
                    autologinUrl = autologinUrl.replace("auth", lastPath);
                }
            }
        }

        return autologinUrl;
    }

    /**
     * Builds the site URL from the link's path plus the last three "/" segments of autologinUrl,
     * taken as sess, usr and sig. For example, ".../aa/bb/cc" gives sess=aa, usr=bb, sig=cc.
     */
    public static String parseSiteSchema(String url, String autologinUrl) {

        String lastPath = "";

        String sess = "";
        String usr = "";
        String sig = "";

        url = url.replace(KEEP_SOLID_SITE_SCHEMA_PREFIX, "");

        if(url.length() > 1) {
            if (url.startsWith("/")) {
                lastPath = url.substring(1);
                if (lastPath.endsWith("/")) {
                    lastPath = lastPath.substring(0, lastPath.length() - 1);
                }
            }
        }

        String sitePath = "https://www.site.example/%s?app=privatebrowser_%s&sess=%s&usr=%s&sig=%s";

        // If autologinUrl has fewer than three segments, the first index is negative and throws
        // before any assignment. The exception is swallowed, so all three values stay empty.
        try {
            String [] u = autologinUrl.split("/");
            sess = u[u.length - 3];
            usr = u[u.length - 2];
            sig = u[u.length - 1];
        }catch (Exception e){
        }

       // The placeholders are filled in order: path, platform, sess, usr, sig.
       return String.format(sitePath, lastPath, ApplicationInfoProvider.platform(), sess, usr, sig);
    }

    private void handlePlayStoreSchema(String url) {
        String lastPath = this.getPackageName();

        url = url.replace(PLAY_STORE_SCHEMA_PREFIX, "");

        int length = url.length();
        if(length > 1) {
            if (url.startsWith("/")) {
                lastPath = url.substring(1);
                if (lastPath.endsWith("/")) {
                    lastPath = lastPath.substring(0, lastPath.length() - 1);
                }
            }
        }

        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + lastPath));

            boolean foundAppMarket = false;

            final PackageManager packageManager = getPackageManager();
            // Only a resolver from the com.android.vending package is accepted. Its component is
            // set explicitly, so the market link opens in that app rather than in a chooser.
            List<ResolveInfo> list = packageManager.queryIntentActivities(marketIntent, 0);
            for (ResolveInfo resolveInfo : list) {
                if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    foundAppMarket = true;

                    ActivityInfo activity = resolveInfo.activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    marketIntent.setComponent(name);
                    startActivity(marketIntent);
                    NotifBrowserActivity.this.finish();
                    break;
                }
            }

            // Throwing here sends the no-store case into the same catch block as a failed
            // startActivity, so both fall back to the web store URL.
            if (!foundAppMarket) {
                throw new ActivityNotFoundException("Google Play Store App not found! Linking through web link.");
            }
        } catch (ActivityNotFoundException e) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + lastPath)));

            NotifBrowserActivity.this.finish();
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, then closes this screen so it does not
     * stay in the back stack.
     */
    private void showCabinetInBrowser(String url) {
        LogUtil.v(LOG_TAG, "showCabinetInBrowser");

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through the WebView's history. Only when there is no page to return to
        // does it reach the default handling, which finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            LogUtil.v(LOG_TAG, "myWebView.canGoBack!");
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        LogUtil.v(LOG_TAG, "finish ");
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }


    /**
     * Builds a styled progress dialog and moves its window 10 pixels down on the y axis from where
     * its gravity places it.
     */
    private ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.ProgressDialog);
        dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.y += 10;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }
}
