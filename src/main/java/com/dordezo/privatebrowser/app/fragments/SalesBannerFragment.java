/*
 * Shows one sales banner page fetched asynchronously, switching the screen between loading, empty,
 * error and banner views. requestBanner asks KSAsyncFacade for the banner with this fragment as
 * listener. onCompleted stores it in mSalesBanner and, on the UI thread, either shows the empty
 * state or loads the banner link into the WebView. From there the WebViewClient takes over: link
 * taps are reported as banner clicks and handed to DeepLinkUtils instead of navigating, load
 * errors switch to the error state, and a page finish with no error records the view and reveals
 * the WebView.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.UIThreadHelper;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.util.DeepLinkUtils;
import com.dordezo.privatebrowser.app.util.SalesBannerManager;
import com.dordezo.privatebrowser.model.SalesBanner;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for the banner request, so the result arrives in onCompleted or
 * onException.
 */
public class SalesBannerFragment extends AbstractFragment implements AsyncOperationListener<SalesBanner> {

    private static final String TAG = SalesBannerFragment.class.getSimpleName();

    private RelativeLayout errorRL;
    private RelativeLayout emptyBannerRL;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Null until the first onCompleted; it is passed as is to the click and view reports, so a
     * report made before any response passes null.
     */
    private SalesBanner mSalesBanner;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View mainLayout = setContentView(R.layout.fragment_sales_banner);

        prepareToolbar(getString(R.string.S_NOTIFICATIONS_CENTER), R.id.toolbar, true);

        errorRL = findViewById(R.id.errorRL);
        emptyBannerRL = findViewById(R.id.emptyBannerRL);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // LOADING is set here and again inside requestBanner, so the second call changes nothing
        // visible.
        findViewById(R.id.reloadTV).setOnClickListener((view) -> {
            updateViewState(VIEW_STATE.LOADING);
            requestBanner();
        });

        // Passing true also drops cached disk files, so the banner page is fetched fresh rather
        // than shown from a stored copy; onCompleted clears it again before each load.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {

            // Load errors for these URLs don't switch the screen to the error state
            private final List<String> IGNORED_URLS = Arrays.asList("https://static.cdn.example/favicon.ico");

            // Set by a load error that shows the error state, so the page's end keeps that state
            private boolean loadFailed;

            // Overload used on older systems. Returning true stops the WebView from navigating, so
            // every tapped link leaves the banner page in place and goes through catchUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                catchUrl(url);

                return true;
            }

            // A request with a null URL is skipped, but true is still returned, so no navigation
            // happens either way.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl() != null) {
                    catchUrl(request.getUrl().toString());
                }

                return true;
            }

            // Reports the click for the current banner first, then opens the tapped URL through
            // the host activity.
            private void catchUrl(String url) {
                KSAsyncFacade.getInstance().clickBanner(mSalesBanner, null);

                DeepLinkUtils.deepLink(getActivity(), url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Cleared so that an error from an earlier page does not block this page's finish
                // handling.
                loadFailed = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The progress bar is hidden in both cases; after a failure the early return
                // leaves the error state showing instead of revealing the WebView.
                progressBar.setVisibility(View.GONE);
                if (loadFailed) {
                    return;
                }

                // Runs each time a page finishes loading without an error shown. It marks the
                // banner as seen, stores the URL and reports a view, then reveals the WebView.
                SalesBannerManager.setNewBannerExist(false);
                SalesBannerManager.setLastViewedBannerUrl(url);

                KSAsyncFacade.getInstance().viewBanner(mSalesBanner, null);

                updateViewState(VIEW_STATE.SHOW_BANNER);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The ignore list is only consulted on Lollipop and later; on older systems a
                // failure of an ignored URL still shows the error state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (IGNORED_URLS.contains(failingUrl)) {
                        return;
                    }
                }

                loadFailed = true;
                updateViewState(VIEW_STATE.ERROR);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // This callback fires for subresources as well as the main page, so any failed
                // resource other than an ignored URL switches the whole screen to error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (IGNORED_URLS.contains(request.getUrl().toString())) {
                        return;
                    }
                }

                loadFailed = true;
                updateViewState(VIEW_STATE.ERROR);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // An HTTP error status such as 404 on any resource, not just the page itself,
                // shows the error state unless its URL is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (IGNORED_URLS.contains(request.getUrl().toString())) {
                        return;
                    }
                }

                loadFailed = true;
                updateViewState(VIEW_STATE.ERROR);
            }
        });

        requestBanner();

        return mainLayout;
    }

    /**
     * Sets the loading state before starting the fetch. The result may arrive off the main thread,
     * which is why onCompleted and onException post their view changes through UIThreadHelper.
     */
    private void requestBanner() {
        updateViewState(VIEW_STATE.LOADING);

        KSAsyncFacade.getInstance().getBanner(this);
    }

    @Override
    public void onCompleted(final SalesBanner salesBanner) {
        // Assigned on the callback thread before the UI hop, so the click and view reports from
        // the WebView refer to this banner.
        mSalesBanner = salesBanner;
        UIThreadHelper.runOnUIThread(getActivity(), () -> {
            // TextUtils.isEmpty is true for both null and "", so a banner with no link shows the
            // empty state and nothing is loaded.
            if (TextUtils.isEmpty(salesBanner.getLink())) {
                updateViewState(VIEW_STATE.EMPTY_BANNER);
            } else {
                webView.clearCache(true);
                webView.loadUrl(salesBanner.getLink());
            }
        });
    }

    @Override
    public void onException(KSException exception) {
        UIThreadHelper.runOnUIThread(getActivity(), () -> updateViewState(VIEW_STATE.ERROR));
    }

    /**
     * Each state sets all four views, so after any call only the view for that state is visible.
     */
    private void updateViewState(VIEW_STATE state) {
        switch (state) {
            case LOADING:
                errorRL.setVisibility(View.GONE);
                emptyBannerRL.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case EMPTY_BANNER:
                errorRL.setVisibility(View.GONE);
                emptyBannerRL.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case ERROR:
                errorRL.setVisibility(View.VISIBLE);
                emptyBannerRL.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case SHOW_BANNER:
                errorRL.setVisibility(View.GONE);
                emptyBannerRL.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Together with the request in onCreateView, this fetches the banner again each time the
     * screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        requestBanner();
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    /**
     * Four exclusive screens that updateViewState maps to view visibility.
     */
    private enum VIEW_STATE {LOADING, EMPTY_BANNER, ERROR, SHOW_BANNER}
}
