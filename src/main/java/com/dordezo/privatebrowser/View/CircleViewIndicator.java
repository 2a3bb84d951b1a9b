/*
 * Draws a circle behind the layout's first child: a filled circle while selected and an outline
 * otherwise, and recolors that child so it contrasts with the circle. The child is a TextView,
 * whose text color changes, or an ImageView, whose drawable is swapped. setInverted changes the
 * paint colors and flips which child colors go with each state. setSelected stores the state and
 * calls invalidate, and onDraw reads it on the next pass. When touch mode is on, touch events
 * drive the selection as the view is pressed and released.
 */
package com.dordezo.privatebrowser.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;

public class CircleViewIndicator extends LinearLayout {

    /**
     * Only setSelected writes this and only onDraw reads it, so it is the state that decides which
     * circle is drawn.
     */
    boolean isSelected;
    boolean inverted;
    boolean touchMode;

    Paint filledPaint = new Paint();
    Paint strokePaint = new Paint();

    public CircleViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        filledPaint.setColor(Color.parseColor("#3b7db8"));
        filledPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        strokePaint.setColor(Color.parseColor("#3b7db8"));
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_width));
        strokePaint.setStyle(Paint.Style.STROKE);

        strokePaint.setAntiAlias(true);
        filledPaint.setAntiAlias(true);

        // A LinearLayout skips onDraw by default, so without this call the circle would never be
        // painted.
        setWillNotDraw(false);

    }

    public void setInverted(boolean isInverted) {

        // Passing false only clears the flag, and the paint colors set by an earlier true call
        // stay as they are.
        if (isInverted) {

            strokePaint.setColor(Color.WHITE);

        }

        // isClickable is read at the time of the call, so setClickable must come first to take
        // effect here.
        if (!isClickable() && isInverted) {

            filledPaint.setColor(Color.WHITE);
        }
        inverted = isInverted;
    }

    public void setTouchMode(boolean onTouchModeOn) {
        touchMode = onTouchModeOn;
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Selection follows the press only in touch mode: down selects, up or cancel clears, and
        // moving outside the view's own bounds clears.
        if (touchMode) {


            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setSelected(true);
            }

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setSelected(false);
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Only points strictly outside clear the selection: with width 100, x of 101
                // clears it, while x of exactly 100 keeps it.
                if (event.getX() > getWidth() || event.getX() < 0 || event.getY() > getHeight() || event.getY() < 0) {
                    setSelected(false);
                }
            }


        }


        // The event still goes to the base handling, so clicks and listeners work the same with
        // touch mode on or off.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (isSelected) {

            // The radius is half the height minus the stroke width, so the stroke stays inside the
            // view: with height 48 and stroke 2 the radius is 22.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getHeight() / 2) - getResources().getDimension(R.dimen.stroke_width), filledPaint);

            if (getChildCount() > 0) {

                // Any first child that is not a TextView is cast to ImageView, so only these two
                // types can be used as the child.
                if (getChildAt(0) instanceof TextView) {
                    // On the filled circle the text is white unless inverted, and the mapping is
                    // swapped in the outline branch below.
                    if (!inverted) {
                        ((TextView) getChildAt(0)).setTextColor(Color.WHITE);
                    } else {
                        ((TextView) getChildAt(0)).setTextColor(Color.parseColor("#3481c3"));
                    }


                } else {

                    if (!inverted) {
                        ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_clear_white);

                    } else {

                        ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_clear);

                    }
                }
            }


        } else {

            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getHeight() / 2) - getResources().getDimension(R.dimen.stroke_width), strokePaint);

            if (getChildCount() > 0) {

                if (getChildAt(0) instanceof TextView) {
                    if (inverted) {
                        ((TextView) getChildAt(0)).setTextColor(Color.WHITE);
                    } else {
                        ((TextView) getChildAt(0)).setTextColor(Color.parseColor("#3481c3"));
                    }

                } else {

                    if (inverted) {
                        ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_clear_white);

                    } else {

                        ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_clear);

                    }

                // In a right-to-left layout the icon is mirrored only in this branch, and its
                // scale is never set back to 1 afterwards.
                if (getResources().getConfiguration().getLayoutDirection() ==
                        View.LAYOUT_DIRECTION_RTL) {
                    getChildAt(0).setScaleX(-1);
                }

                }
            }
        }
    }
}
