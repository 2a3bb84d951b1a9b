/*
 * Holds the card shown for one tab: an inflated album layout with a cover image and a title, plus
 * a favicon, the cover bitmap and a canvas slot. Changes to the title, and favicons given as a
 * Bitmap, are reported to an optional OnPreviewUpdateListener. copy builds a fresh card that
 * shares the context, parent provider and listener.
 */
package com.dordezo.privatebrowser.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appeaser.deckview.utilities.OutsideDrawProvider;
import com.dordezo.privatebrowser.R;

public class Preview {

    private Context context;
    private OutsideDrawProvider parentView;
    private View albumView;
    private Drawable favicon;
    private ImageView albumCover;
    private TextView albumTitle;
    private Bitmap bitmap;
    private String title;
    private Canvas previewCanvas;
    private OnPreviewUpdateListener onPreviewUpdateListener;

    public Preview(Context context, OutsideDrawProvider outsideDrawProvider) {
        this.context = context;
        parentView = outsideDrawProvider;
        initUI();
    }

    private void initUI() {
        // The layout is inflated with no parent, so whoever shows it must attach it.
        albumView = LayoutInflater.from(context).inflate(R.layout.album, null, false);
        favicon = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image_default));

        albumCover = albumView.findViewById(R.id.album_cover);
        albumTitle = albumView.findViewById(R.id.album_title);
        // The text view starts as untitled, while the title field stays null until setAlbumTitle
        // is called.
        albumTitle.setText(context.getString(R.string.album_untitled));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbumTitle() {
        // This reads the text view, unlike getTitle, which returns the stored field.
        return albumTitle.getText().toString();
    }

    public void setAlbumTitle(String str) {
        // The listener hears the new title before the field and the text view change.
        if (onPreviewUpdateListener != null) {
            onPreviewUpdateListener.onTitleUpdated(str);
        }
        title = str;
        albumTitle.setText(str);
    }

    public OutsideDrawProvider getParentView() {
        return parentView;
    }

    public ImageView getAlbumCover() {
        return albumCover;
    }

    public View getAlbumView() {
        return albumView;
    }

    public void setAlbumCover(Bitmap bitmap) {
        // The bitmap is kept for getBitmap, and null simply clears the image.
        this.bitmap = bitmap;
        if (bitmap != null) {
            albumCover.setImageBitmap(bitmap);
            return;
        }
        albumCover.setImageBitmap(null);
    }

    public void setFavicon(Bitmap bitmap) {
        // Only this Bitmap overload notifies the listener, and the Drawable overload below does
        // not.
        if (onPreviewUpdateListener != null) {
            onPreviewUpdateListener.onFaviconUpdated(bitmap);
        }
        favicon = new BitmapDrawable(bitmap);
    }

    public void setFavicon(Drawable drawable) {
        favicon = drawable;
    }

    public void setPreviewCanvas(Canvas canvas) {
        previewCanvas = canvas;
    }

    public Canvas getPreviewCanvas() {
        return previewCanvas;
    }

    public Drawable getFavicon() {
        return favicon;
    }


    public void setOnPreviewUpdateListener(OnPreviewUpdateListener onPreviewUpdateListener) {
        this.onPreviewUpdateListener = onPreviewUpdateListener;
    }

    public OnPreviewUpdateListener getOnPreviewUpdateListener() {
        return onPreviewUpdateListener;
    }

    public interface OnPreviewUpdateListener {
        void onFaviconUpdated(Bitmap bitmap);

        void onTitleUpdated(String str);
    }

    public Preview copy() {
        // The copy inflates its own album view, but the cover bitmap and preview canvas are not
        // carried over.
        Preview preview = new Preview(context, parentView);
        preview.setOnPreviewUpdateListener(this.onPreviewUpdateListener);
        // setAlbumTitle notifies the shared listener again, so copying reports the title one more
        // time.
        preview.setAlbumTitle(this.title);
        // The same favicon object is shared by both previews.
        preview.setFavicon(this.favicon);

        return preview;
    }
}
