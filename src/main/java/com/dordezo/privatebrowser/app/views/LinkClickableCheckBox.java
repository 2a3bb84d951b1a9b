/*
 * Turns the label's anchors into clickable spans when the box is built and then checks every touch
 * against them. A touch over a span is consumed, and the span's onClick runs on release. Any other
 * touch goes to the normal check-box handling, which toggles the box.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.dordezo.privatebrowser.app.util.LinkSpanHelper;

/**
 * A check box whose label holds links, written in the label as HTML anchors
 * (&lt;a href="KEY_PRIVACY_LINK"&gt;...&lt;/a&gt;, see LinkSpanHelper). A tap on a link opens it
 * and leaves the box as it is; a tap anywhere else toggles the box.
 */
public class LinkClickableCheckBox extends AppCompatCheckBox {

    public LinkClickableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLinks();
    }

    private void initLinks() {
        // LinkSpanHelper only parses spannable text.
        setText(getText(), BufferType.SPANNABLE);
        setText(LinkSpanHelper.initLinks(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ClickableSpan link = findLink(event);
        if (link != null) {
            // The link fires only on ACTION_UP. Every event over a link is still consumed, so the
            // check box's own handling never sees a press that lands on a link.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                link.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The link under the touch point, or null.
     */
    private ClickableSpan findLink(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }

        // Touch coordinates become layout coordinates by taking away the total padding, which
        // includes the check mark's side, and adding the scroll offset.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        // A touch above or below the text, or past either end of the line it hits, finds no link,
        // so a tap in the blank space beside a short label still toggles the box.
        if (y < 0 || y > layout.getHeight()) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }

        // getOffsetForHorizontal gives the nearest character. The spans over that offset are read
        // with an empty range, and when spans overlap the first one wins.
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
