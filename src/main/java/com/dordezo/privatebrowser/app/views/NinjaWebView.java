/*
 * Builds a tab's web view that attaches its own clients, download handler and long-press handler
 * when it is made, then passes page events up to a controller when one is set. Progress, title and
 * address arrive from the clients through the two update methods. Omnibox and progress updates
 * reach the controller only while activate has made the tab foreground, and deactivate takes that
 * back. getState and restoreState turn the back/forward history into one string and back again.
 * Every draw of the view is also repeated, scaled, into each canvas registered through
 * setAdditionalCanvas.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.appeaser.deckview.utilities.OutsideDrawProvider;
import com.dordezo.privatebrowser.Browser.AdBlock;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.browser.AlbumController;
import com.dordezo.privatebrowser.app.browser.NinjaWebChromeClient;
import com.dordezo.privatebrowser.app.browser.NinjaWebViewClient;
import com.dordezo.privatebrowser.app.downloads.DownloadItem;
import com.dordezo.privatebrowser.app.downloads.PrivateBrowserDownloadManager;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The web view of a browser tab. It runs its pages through NinjaWebViewClient (ad blocking,
 * history, special links) and NinjaWebChromeClient (progress, title, icon), hands downloads to
 * PrivateBrowserDownloadManager and long presses on links and images to the browser controller.
 * Its Preview is the tab's card; the deck can have it drawn into the card's canvas.
 */
public class NinjaWebView extends WebView implements AlbumController, OutsideDrawProvider {

    private static final String LOG_TAG = NinjaWebView.class.getSimpleName();

    /**
     * The tab's session row (TABS); its URL holds getState().
     */
    public Record record;
    /**
     * The history row of the page shown, so a second finish of the same page updates it.
     */
    public Record currentHistoryRow;

    private final AdBlock adBlock;
    private final Preview preview;
    private final NinjaWebViewClient webViewClient;
    private final NinjaWebChromeClient webChromeClient;
    /**
     * The same fixed feature list serves every tab, and getPageFeatures returns this list object
     * itself, so a change made through it shows on the tab.
     */
    private final List<PageFeature> features;
    /**
     * Extra canvases that every draw pass also paints into. setAdditionalCanvas keeps duplicates
     * out.
     */
    private final List<Canvas> canvases = new ArrayList<>();

    private WebViewController browserController;
    /**
     * A value stored for AlbumController callers. This class never reads it itself.
     */
    private int flag = 0;
    /**
     * True between activate and deactivate. It decides whether progress and address updates reach
     * the controller.
     */
    private boolean foreground = false;
    /**
     * Starts true so that a view that has never loaded counts as finished. update(int) sets it
     * from the progress.
     */
    private boolean loadFinish = true;

    public NinjaWebView(Context context) {
        super(context);
        // The client reads the ad block when it is made.
        adBlock = new AdBlock();
        preview = new Preview(context, this);
        features = new ArrayList<>(Arrays.asList(PageFeature.GoToTop, PageFeature.AddToHome,
                PageFeature.FindInPage, PageFeature.Share, PageFeature.Quit));

        // loadUrl uses webViewClient, so no page may load before this line.
        webViewClient = new NinjaWebViewClient(this);
        webChromeClient = new NinjaWebChromeClient(this);
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
        // Each download is passed on with its URL, content disposition and MIME type, and the user
        // agent and length are dropped.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                PrivateBrowserDownloadManager.getInstance().download(new DownloadItem(url, contentDisposition, mimeType)));
        setOnLongClickListener(this::onLongPress);

        // Settings are applied once the clients are attached and before any page loads, so every
        // page gets them.
        initWebSettings();
    }

    private void initWebSettings() {
        WebSettings settings = getSettings();
        // JavaScript and DOM storage are on. A wide viewport with overview mode opens pages zoomed
        // out to the view width. Zoom works by pinch only, because the on-screen controls are
        // hidden.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // NinjaWebChromeClient opens no new windows.
        settings.setSupportMultipleWindows(false);
    }

    /**
     * A long press on a link or an image goes to the controller with its URL (for an image, the
     * image's own address).
     */
    private boolean onLongPress(View view) {
        HitTestResult result = getHitTestResult();
        // With no controller there is nowhere to send the URL, so the press is returned as not
        // consumed.
        if (result == null || browserController == null) {
            return false;
        }
        int type = result.getType();
        // An image inside a link counts as an image. Other hit types, such as phone numbers, email
        // addresses or editable text, return false.
        boolean isImage = type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        if (isImage || type == HitTestResult.SRC_ANCHOR_TYPE) {
            browserController.onLongPress(result.getExtra(), isImage);
            return true;
        }
        return false;
    }

    @Override
    public void loadUrl(String url) {
        // A white-listed site loads with ad blocking off.
        webViewClient.updateWhite(adBlock.isWhite(url));
        super.loadUrl(url);
    }

    /**
     * The back/forward state as one string: the saved state, marshalled and in Base64, or the
     * address alone while the view has no saved state yet (right after loadUrl).
     */
    public String getState() {
        Bundle bundle = new Bundle();
        // saveState gives null when there is nothing to save, and an empty bundle is treated the
        // same way. A view before any load therefore gives getUrl, which is null at that point.
        if (saveState(bundle) != null && !bundle.isEmpty()) {
            Parcel parcel = Parcel.obtain();
            try {
                // The bundle is flattened into a parcel, and its raw bytes are Base64-encoded
                // without line breaks. The result is one line that restoreState decodes with the
                // same flag.
                bundle.writeToParcel(parcel, 0);
                return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
            } finally {
                // The parcel comes from a shared pool, so it is recycled even when encoding
                // throws.
                parcel.recycle();
            }
        }
        return getUrl();
    }

    /**
     * Inverse of getState: restores the saved state, or loads the address when that is what the
     * string holds.
     */
    public void restoreState(String state) {
        // Null or empty input does nothing and leaves the view as it is.
        if (TextUtils.isEmpty(state)) {
            return;
        }
        // An address has a scheme (':'), which Base64 never has.
        if (state.indexOf(':') >= 0) {
            loadUrl(state);
            return;
        }
        Bundle bundle = null;
        Parcel parcel = Parcel.obtain();
        try {
            // Decoding follows getState in reverse: the bytes go into the parcel, the position
            // goes back to 0 so readBundle starts at the beginning, and the view's class loader is
            // given for the bundle's contents.
            byte[] bytes = Base64.decode(state, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            bundle = parcel.readBundle(getClass().getClassLoader());
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "restoreState: unreadable state");
        } finally {
            parcel.recycle();
        }

        if (bundle != null) {
            // This calls WebView's restoreState(Bundle), not this method again.
            restoreState(bundle);
        }
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    /**
     * Load progress, 0 to 100, from NinjaWebChromeClient.
     */
    public void update(int progress) {
        // 100 or more marks the load finished: 60 leaves isLoadFinish false and 100 makes it true.
        // The flag changes for background tabs too, and only the foreground tab reports progress
        // to the controller.
        loadFinish = progress >= 100;
        if (foreground && browserController != null) {
            browserController.updateProgress(progress);
        }
    }

    /**
     * Title and address of the page, from the clients: the title goes to the card, the address
     * to the omnibox while this tab is shown.
     */
    public void update(String title, String url) {
        // The card title always changes. onPreviewUpdated reaches the controller for background
        // tabs as well, so their cards are refreshed.
        setAlbumTitle(title);
        if (browserController != null) {
            if (foreground) {
                browserController.updateInputBox(url);
            }
            browserController.onPreviewUpdated();
        }
    }

    /**
     * Whether the page that has just finished loading goes to history: a web page (http or https)
     * with a title.
     */
    public boolean prepareRecord() {
        String url = getUrl();
        // A file: or about: address returns false, and so does an http page whose title is still
        // empty.
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(getTitle())
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The icon of the page last loaded, or null.
     */
    public Bitmap getLastLoadedBitmap() {
        // Both icon getters return the favicon that WebView holds for the current page.
        return getFavicon();
    }

    public Bitmap getIcon() {
        return getFavicon();
    }

    public boolean isLoadFinish() {
        return loadFinish;
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void activate() {
        foreground = true;
        onResume();
    }

    @Override
    public void deactivate() {
        foreground = false;
        // onPause asks the web view to pause what it can, such as animations, while the tab is
        // hidden. activate's onResume starts it again.
        onPause();
    }

    @Override
    public void initPreferences() {
    }

    public AdBlock getAdBlock() {
        return adBlock;
    }

    public Preview getPreview() {
        return preview;
    }

    public WebViewController getBrowserController() {
        return browserController;
    }

    public void setBrowserController(WebViewController browserController) {
        this.browserController = browserController;
    }

    @Override
    public String getAlbumTitle() {
        return preview.getAlbumTitle();
    }

    @Override
    public void setAlbumTitle(String title) {
        preview.setAlbumTitle(title);
    }

    @Override
    public void setAlbumCover(Bitmap bitmap) {
        preview.setAlbumCover(bitmap);
        // A new cover is reported like a title change, so the controller can refresh the card.
        if (browserController != null) {
            browserController.onPreviewUpdated();
        }
    }

    @Override
    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int getFlag() {
        return flag;
    }

    @Override
    public View getAlbumView() {
        return preview.getAlbumView();
    }

    @Override
    public List<PageFeature> getPageFeatures() {
        return features;
    }

    @Override
    public void setAdditionalCanvas(Canvas canvas) {
        if (canvas != null) {
            // A canvas that is already registered is not added twice, so it is painted once per
            // draw pass.
            if (!canvases.contains(canvas)) {
                canvases.add(canvas);
            }
            // Drawn once at once, so the canvas has the page before the next draw pass.
            drawInto(canvas);
        }
    }

    @Override
    public void removeAdditionalCanvas(Canvas canvas) {
        canvases.remove(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Each registered canvas gets a scaled copy of the page after the on-screen draw, so cards
        // follow the page as it changes.
        for (Canvas c : canvases) {
            drawInto(c);
        }
    }

    /**
     * The visible part of the page, scaled to the canvas width.
     */
    private void drawInto(Canvas canvas) {
        // A view that is not laid out yet has zero width, which would make the scale infinite, so
        // nothing is drawn.
        if (getWidth() == 0) {
            return;
        }
        // The canvas state is saved and then restored to this count, so the scale and translation
        // never carry into the caller's later drawing, even if drawing throws.
        int checkpoint = canvas.save();
        try {
            // The scale is canvas width over view width: a 1080 px view drawn into a 270 px canvas
            // uses 0.25 on both axes, which keeps the aspect ratio.
            float scale = (float) canvas.getWidth() / getWidth();
            canvas.scale(scale, scale);
            // Moving by the negative scroll offsets brings the visible part of the page to the
            // canvas origin.
            canvas.translate(-getScrollX(), -getScrollY());
            // This calls WebView's draw, not this class's draw, so the registered canvases are not
            // painted again from inside this call.
            super.draw(canvas);
        } finally {
            canvas.restoreToCount(checkpoint);
        }
    }
}
