/*
 * A world-map view that pins two places, one labelled as the real IP location and one as the
 * virtual IP location. Longitude and latitude in degrees are mapped linearly onto the map after it
 * is scaled to the parent's width. init waits for the parent's layout, reads its width, builds
 * both Marker views and computes the scale. Coordinates stored through the setters reach the
 * screen only when onUpdate calls drawLocation, and only after init has succeeded. When the two
 * visible pins overlap, drawLocation flips one of them to hang below its point.
 */
package com.dordezo.privatebrowser.app.views.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSLocationCoordinate2D;
import com.dordezo.privatebrowser.R;

public class MapView extends RelativeLayout {

    private static final String LOG_TAG = MapView.class.getSimpleName();

    /**
     * Map size in degrees, so the centre (180, 90) is longitude 0, latitude 0.
     */
    private static final int WORLD_MAP_WIDTH = 360;
    private static final int WORLD_MAP_HEIGHT = 180;
    private static final int WORLD_MAP_CENTER_X = 180;
    private static final int WORLD_MAP_CENTER_Y = 90;

    private Activity activity;
    private Paint textPaint;
    private Paint textBG;
    private Paint mapPaint;
    private PointF savedMeasure;
    private int markerDescriptionMargin;
    private int markerDescriptionPadding;
    private int markerDefaultStroke;
    private int screenWidth;
    /**
     * initing is set at once in init, so isNeededInit stays false while the posted work is pending
     * and init is not started twice.
     */
    private boolean inited;
    private boolean initing;

    private String realIpStr;
    private String virtualIpStr;

    private float mapCenterX;
    private float mapCenterY;
    /**
     * Pixels per degree. It stays 0 until applyWorldMapToDevice runs, so before then every
     * converted coordinate is the map centre.
     */
    private float transform;

    private int mapX;
    private int mapY;
    private int bitmapHeight;
    private int bitmapWidth;

    private Bitmap mapBitmap;
    private Point mapPoint;
    private Bitmap userLocationIcon;
    private Bitmap vpnLocationIcon;
    private String userIP;
    private KSLocationCoordinate2D userCoordinates;
    private String vpnIP;
    private KSLocationCoordinate2D vpnCoordinates;

    private Marker localMarker;
    private Marker vpnMarker;
    private Bitmap markerDefault;
    private Bitmap markerVpn;

    public MapView(Context context) {
        super(context);
        transform = 0;
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        transform = 0;
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        transform = 0;
        // Only this constructor calls setWillNotDraw(false); the other two keep RelativeLayout's
        // default.
        setWillNotDraw(false);
    }

    public boolean isNeededInit() {
        return !inited && !initing;
    }

    public interface OnInitListener {
        void onSuccess();
        void onFail();
    }

    /**
     * Precondition: the view already has a ViewGroup parent. The listener is called later from the
     * parent's posted task, not inside this call.
     */
    public void init(Activity activity, Bitmap bitmap, final OnInitListener listener) {
        initing = true;
        this.activity = activity;
        this.mapBitmap = bitmap;
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        ((ViewGroup) getParent()).post(() -> {
            // A nonzero width from an earlier attempt is kept rather than measured again.
            if (screenWidth == 0) {
                screenWidth = ((ViewGroup) getParent()).getMeasuredWidth();
            }

            // The parent has not been measured yet. Both flags are reset so isNeededInit returns
            // true again and the caller can retry.
            if (screenWidth == 0) {
                initing = false;
                inited = false;
                listener.onFail();
                return;
            }

            // If the activity is finishing, the labels keep their previous values, which are null
            // on a first init.
            if (!activity.isFinishing()) {
                realIpStr = activity.getString(R.string.S_MAP_REAL_IP);
                virtualIpStr = activity.getString(R.string.S_MAP_VIRTUAL_IP);
            }

            // Both markers start hidden with a fetching subtitle until drawLocation places them.
            localMarker = new Marker(getContext(), null, Color.BLACK, realIpStr, getResources().getString(R.string.S_FETCHING));
            vpnMarker = new Marker(getContext(), null, Color.BLUE, virtualIpStr, getResources().getString(R.string.S_FETCHING));
            localMarker.setVisibility(INVISIBLE);
            vpnMarker.setVisibility(INVISIBLE);

            addView(localMarker.getMarkerView());
            addView(vpnMarker.getMarkerView());

            applyWorldMapToDevice();
            initing = false;
            inited = true;
            listener.onSuccess();
        });
    }

    /**
     * Scales the map to the screen width while keeping its aspect ratio. Example: a 720×360 bitmap
     * with screenWidth 1080 gives scale 1.5 and a 1080×540 map. transform is then 1080/360 = 3 px
     * per degree, mapCenterX = 540 and mapCenterY = 32dp + 270.
     */
    private void applyWorldMapToDevice() {
        bitmapWidth = mapBitmap.getWidth();
        bitmapHeight = mapBitmap.getHeight();

        float scale = (float) screenWidth / (float) mapBitmap.getWidth();

        bitmapWidth = screenWidth;
        bitmapHeight = (int) ((float)(bitmapHeight) * scale);

        mapX = 0;
        // The 32dp vertical offset matches the top inset of the background below, so the degree
        // grid lines up with the drawn map.
        mapY = (int) getDimension(R.dimen.layout_height_32dp);

        transform = (float) bitmapWidth / (float) WORLD_MAP_WIDTH;
        mapCenterX = mapX + applytransform(WORLD_MAP_CENTER_X);
        mapCenterY = mapY + applytransform(WORLD_MAP_CENTER_Y);

        mapPoint = new Point(mapX, mapY);

        Drawable backgroundOrigin = getResources().getDrawable(R.drawable.world_map);
        // The background is the world_map drawable inset by 32dp top and bottom. The bitmap given
        // to init only supplies the dimensions.
        Drawable background = new InsetDrawable(backgroundOrigin, 0, (int) getDimension(R.dimen.layout_height_32dp), 0, (int) getDimension(R.dimen.layout_height_32dp));
        setBackground(background);

        localMarker.setX(convertX(0));
        localMarker.setY(convertY(0));

    }

    /**
     * Each call hides and places the markers again from the given values, then clears and
     * recomputes any flip.
     */
    public void drawLocation(KSLocationCoordinate2D vpnCoordinates,
                             String vpnIp,
                             KSLocationCoordinate2D userCoordinates,
                             String userIp) {
        localMarker.setVisibility(INVISIBLE);
        // A latitude or longitude of exactly 0 counts as no location, so a point on the equator or
        // the prime meridian is not shown.
        if (userCoordinates != null && userCoordinates.getLatitude() != 0 && userCoordinates.getLongitude() != 0) {
            localMarker.setX(convertX((float)userCoordinates.getLongitude()));
            localMarker.setY(convertY((float)userCoordinates.getLatitude()));
            localMarker.setSideText(userIp);
            localMarker.getMarkerView().bringToFront();
            // The local pin appears only with a nonempty IP, while the VPN pin below appears
            // whatever its IP text is.
            if (!TextUtils.isEmpty(userIp)) {
                localMarker.setVisibility(VISIBLE);
            }
        }



        if (vpnCoordinates != null && vpnCoordinates.getLatitude() != 0 && vpnCoordinates.getLongitude() != 0) {
            vpnMarker.setVisibility(INVISIBLE);
            vpnMarker.setX(convertX((float)vpnCoordinates.getLongitude()));
            vpnMarker.setY(convertY((float)vpnCoordinates.getLatitude()));
            vpnMarker.setSideText(vpnIp);
            vpnMarker.getMarkerView().bringToFront();
            vpnMarker.setVisibility(VISIBLE);

        } else {
            vpnMarker.setVisibility(INVISIBLE);
            // A VPN pin with no location is parked at pixel 0, 0.
            vpnMarker.setX(0);
            vpnMarker.setY(0);
        }

        // Both pins are set upright before the overlap test, so the overlap is measured in their
        // normal position.
        if (localMarker.isReverted) {
            localMarker.setReversion(false);
        }
        if (vpnMarker.isReverted) {
            vpnMarker.setReversion(false);
        }


        // When the two shown markers overlap, the one lower on screen (larger Y) is flipped to hang
        // below its point. A hidden marker flips neither.
        if (localMarker.getMarkerView().getVisibility() == VISIBLE && vpnMarker.getMarkerView().getVisibility() == VISIBLE) {
            // Both coordinates are non-null here, because each marker becomes visible only after
            // its null check has passed in this call.
            if (intersectRect(getViewRect(localMarker.getMarkerView()), getViewRect(vpnMarker.getMarkerView()))) {
                if (convertY((float)vpnCoordinates.getLatitude()) > convertY((float)userCoordinates.getLatitude())) {
                    vpnMarker.setReversion(true);
                    localMarker.setReversion(false);
                } else {
                    localMarker.setReversion(true);
                    vpnMarker.setReversion(false);
                }
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public float getDimension(int id) {
        return getContext().getResources().getDimension(id);
    }

    public int getColor(int id) {
        return getContext().getResources().getColor(id);
    }

    /**
     * Example: with transform 3, 10 degrees becomes 30 px.
     */
    public float applytransform(float value) {
        return value * transform;
    }

    /**
     * With the example scale, longitude -180 maps to 540 - 540 = 0 and +180 maps to 1080.
     */
    public float convertX(float longitude) {
        return mapCenterX + applytransform(longitude);
    }

    /**
     * The latitude is subtracted because screen Y grows downward. Latitude 90 maps to mapY, the
     * top of the map.
     */
    public float convertY(float latitude) {
        return mapCenterY - applytransform(latitude);
    }

    public KSLocationCoordinate2D getUserCoordinates ()
    {
        return userCoordinates;
    }

    /**
     * Only stores the values; nothing moves until onUpdate runs.
     */
    public void setUserCoordinates (KSLocationCoordinate2D coordinates, String ip)
    {
        userCoordinates = coordinates;
        userIP = ip;
    }


    public KSLocationCoordinate2D getVpnCoordinates ()
    {
        return vpnCoordinates;
    }

    public void setVpnCoordinates (KSLocationCoordinate2D coordinates, String ip)
    {
        vpnCoordinates = coordinates;
        vpnIP = ip;
    }

    public void onUpdate ()
    {
        // Ignored until init has completed successfully.
        if (!inited || initing)
            return;
        drawLocation(vpnCoordinates, vpnIP, userCoordinates, userIP);
    }

    /**
     * Edges count as inclusive, so rectangles that only touch still count as overlapping.
     */
    private boolean intersectRect (Rect r1, Rect r2) {
        return r2.left <= r1.right &&
                r2.right >= r1.left &&
                r2.top <= r1.bottom &&
                r2.bottom >= r1.top;
    }

    private Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    enum Color {
        BLACK,
        BLUE
    }

    /**
     * A pin bitmap with a title and a subtitle, inflated as one view. x and y hold the anchor
     * point in this view's pixels, and markerView is offset from them according to the flip state.
     */
    class Marker {
        String title;
        String subtitle;

        private int measuredWidth;
        private int measuredHeight;

        ViewGroup markerView;
        TextView mainText;
        TextView subText;

        boolean isReverted;

        Bitmap marker;
        ImageView background;
        private float x;
        private float y;
        ViewGroup contentContainer;



        public ViewGroup getMarkerView() {
            return markerView;
        }

        public void setVisibility(int visibility) {
            getMarkerView().setVisibility(visibility);
        }

        public Marker(Context ctx, ViewGroup parent,
                      Color color,
                      String mainTitle,
                      String subTitle) {

            title = mainTitle;
            subtitle = subTitle;


            switch (color) {
                case BLACK: {
                    marker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pin_black);
                    break;
                }
                case BLUE: {
                    marker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pin_blue);
                    // The blue pin is flipped once here without setting isReverted, so later flips
                    // toggle relative to this already flipped image.
                    marker = revertBitmap(marker);
                    break;
                }
            }

            // With a null parent, inflate returns the unattached layout root, which MapView adds
            // itself in init.
            markerView = (ViewGroup) LayoutInflater.from(ctx)
                    .inflate(R.layout.marker, parent);
            contentContainer = markerView.findViewById(R.id.contentContainer);
            background = markerView.findViewById(R.id.backgoundPin);
            mainText = markerView.findViewById(R.id.mainText);
            subText = markerView.findViewById(R.id.subText);

            background.setImageBitmap(marker);
            mainText.setText(title);
            subText.setText(subTitle);
        }

        public void setMainText(String text) {
            mainText.setText(text);
        }

        public void setSideText(String text) {
            subText.setText(text);
        }

        public void setReversion(boolean isRevert) {
            // flip the pin only when the requested state differs from the current one
            if (isReverted ^ isRevert) {
                marker = revertBitmap(marker);
            }
            background.setImageBitmap(marker);
            if (isRevert) {

                // When flipped, the text moves down by 13dp to sit below the inverted pin.
                contentContainer.setTranslationY(MapView.this.getResources().getDimension(R.dimen.layout_margin_13dp));
            } else {

                contentContainer.setTranslationY(0);
            }
            isReverted = isRevert;
            // Applies the stored anchor again so setY picks the offset for the new flip state.
            setX(x);
            setY(y);
        }

        private Bitmap revertBitmap(Bitmap marker) {
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            Bitmap revertedBitmap =  Bitmap.createBitmap(marker, 0, 0, marker.getWidth(), marker.getHeight(), matrix, false);
            marker.recycle();
            return revertedBitmap;
        }

        public void setY(float y) {
            this.y = y;
            if (!isReverted) {
                // Upright, the view is shifted up by 42dp so the pin rises above the point. When
                // flipped, the view starts at the point and hangs below it.
                markerView.setY(y - (getResources().getDimension(R.dimen.height_42dp)));
            } else {

                markerView.setY(y);
            }
        }

        public void setX(float x) {
            this.x = x;
            // Centres the view horizontally on the point, assuming an 80dp width.
            markerView.setX(x - (getResources().getDimension(R.dimen.width_80dp) / 2));
        }
    }


}
