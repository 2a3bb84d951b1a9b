/*
 * A RelativeLayout that stands for one tab, with a Preview card holding its title and cover, a
 * list of page features, and a WebViewController. Through OutsideDrawProvider it also repaints its
 * content onto extra canvases that callers register. The list of those canvases is static, so
 * every instance draws onto every registered canvas. That mirroring happens only while the current
 * fragment is a TabsFragment. setAlbumCover, setAlbumTitle and the other album methods pass
 * straight through to the Preview.
 */
package com.dordezo.privatebrowser.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.appeaser.deckview.utilities.OutsideDrawProvider;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.browser.AlbumController;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.fragments.TabsFragment;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;

import java.util.ArrayList;
import java.util.List;

public class NinjaRelativeLayout
        extends RelativeLayout
        implements AlbumController,
        OutsideDrawProvider {

    protected Context context;
    protected WebViewController controller;
    protected List<PageFeature> features;
    protected Preview preview;
    /**
     * Besides being stored, this value decides whether Relayout is in the feature list, as setFlag
     * shows.
     */
    protected int flag = 0;
    /**
     * Static, so canvases registered by one instance are drawn on by all of them until they are
     * removed.
     */
    static ArrayList<Canvas> canvases = new ArrayList();


    public NinjaRelativeLayout(Context context) {
        this(context, null);
    }

    public NinjaRelativeLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public NinjaRelativeLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        // The preview must exist before initUI runs, since initUI writes its cover and title.
        preview = new Preview(context, this);
        initFeatures();
        initUI();
    }

    private void initUI() {
        preview.setAlbumCover(null);
        preview.setAlbumTitle(context.getString(R.string.album_untitled));
    }

    private void initFeatures() {
        features = new ArrayList();
        // Every page starts with Quit as its only feature.
        features.add(PageFeature.Quit);
    }

    @Override
    public void activate() {
    }
    @Override
    public void deactivate() {
    }

    public void initPreferences() {

    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
        // Each call with 258 appends another Relayout, while any other value removes just one
        // occurrence.
        if (flag == 258) {
            features.add(PageFeature.Relayout);
        } else {
            features.remove(PageFeature.Relayout);
        }
    }

    public View getAlbumView() {
        return preview.getAlbumView();
    }

    public void setAlbumCover(Bitmap bitmap) {
        preview.setAlbumCover(bitmap);
    }

    public String getAlbumTitle() {
        return preview.getAlbumTitle();
    }

    public void setAlbumTitle(String str) {
        preview.setAlbumTitle(str);
    }

    @Override
    public void setAdditionalCanvas(Canvas canvas) {
        // A null canvas is ignored, and a canvas that is already registered is not added twice but
        // is still drawn once right away.
        if (canvas != null) {
            if (!canvases.contains(canvas))
                canvases.add(canvas);
            singleDraw(canvas);
        }
    }

    @Override
    public void removeAdditionalCanvas(Canvas canvas) {
        canvases.remove(canvas);
    }

    private void singleDraw(Canvas canvas) {
        // This calls the base draw directly so that painting onto one canvas does not run the loop
        // in draw over all registered canvases.
        super.draw(canvas);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        for (Canvas c : canvases) {
            AbstractFragment fragment = PrivateBrowserFragmentManager.getInstance().getCurrentFragment();
            // An exact class match, so a subclass of TabsFragment would not turn on the mirroring.
            if (c != null && fragment != null && fragment.getClass() == TabsFragment.class) {
                // The save and the restore in finally keep the scale and translation from staying
                // on the shared canvas, even if drawing throws.
                int canvasCheckpoint = c.save();
                {
                    try {
                        // With a canvas 1080 wide and a view 540 wide the scale is 2. Below 1, the
                        // content is instead centered: view 1080 and canvas 720 gives a shift of
                        // -180.
                        float scale = (float) c.getWidth() / (float) getWidth();
                        if (scale > 1.0f) {
                            c.scale(scale, scale);
                            // The content is moved up by the scroll offset and down by the
                            // layout_height_40dp dimension.
                            c.translate(0, -getScrollY() + getResources().getDimension(R.dimen.layout_height_40dp));
                        } else {
                            c.translate(-((float) getWidth() - c.getWidth()) / 2, -getScrollY() + getResources().getDimension(R.dimen.layout_height_40dp));
                        }
                        super.draw(c);
                    } finally {
                        c.restoreToCount(canvasCheckpoint);
                    }
                }
            }
        }
    }

    public void setBrowserController(WebViewController webViewController) {
        controller = webViewController;
    }

    public WebViewController getBrowserController() {
        return controller;
    }

    public List<PageFeature> getPageFeatures() {
        return features;
    }

    public Preview getPreview() {
        return preview;
    }

    /**
     * Replacing the preview sends every later album call to the new object.
     */
    public void setPreview(Preview preview) {
        this.preview = preview;
    }
}
