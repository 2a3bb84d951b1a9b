package com.appeaser.deckview.utilities;

import android.graphics.Canvas;

/**
 * Stand-in for the DeckView library (com.appeaser.deckview, not served), written from the app's
 * callers. A view that draws itself, besides on screen, into canvases handed to it from outside:
 * a deck card registers the canvas of its thumbnail here to show the live page.
 */
public interface OutsideDrawProvider {

    /**
     * From now on the view also draws into this canvas.
     */
    void setAdditionalCanvas(Canvas canvas);

    /**
     * Stops drawing into a canvas given to setAdditionalCanvas.
     */
    void removeAdditionalCanvas(Canvas canvas);
}
