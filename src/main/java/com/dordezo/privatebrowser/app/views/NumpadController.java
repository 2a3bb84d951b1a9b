/*
 * Turns a grid of digit and clear buttons into fixed-length code entry, filling one indicator dot
 * for each digit and reporting each digit to a callback. clickedCounter is shared by the click
 * handlers, the dot helpers and a delayed task. When the CLICKED_LIMIT-th digit is pressed, input
 * locks, and 300 ms later the digit and the limit are reported and the dots are reset. The clear
 * button empties the dots and always reports onCleared. The edit flag only flips how the buttons
 * and dots are drawn.
 */
package com.dordezo.privatebrowser.app.views;

import android.view.View;
import android.widget.LinearLayout;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.View.CircleViewIndicator;

import java.util.HashMap;
import java.util.Map;

public class NumpadController {
    View numpadLayout;
    LinearLayout dotLayout;
    private final boolean edit;
    OnNumberSelectedCallback callback;

    HashMap<String, Integer> ids;

    /**
     * Set while the final digit is pending; any button press in that window is ignored.
     */
    private volatile boolean lock;

    public NumpadController(View numpadLayout, boolean edit, LinearLayout dotLayout, OnNumberSelectedCallback callback) {
        ids = new HashMap<>();
        ids.put("0", R.id.numpad_0);
        ids.put("1", R.id.numpad_1);
        ids.put("2", R.id.numpad_2);
        ids.put("3", R.id.numpad_3);
        ids.put("4", R.id.numpad_4);
        ids.put("5", R.id.numpad_5);
        ids.put("6", R.id.numpad_6);
        ids.put("7", R.id.numpad_7);
        ids.put("8", R.id.numpad_8);
        ids.put("9", R.id.numpad_9);
        ids.put("C", R.id.numpad_clear);

        this.callback = callback;
        this.numpadLayout = numpadLayout;
        this.dotLayout = dotLayout;
        this.edit = edit;

        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            // Dots are inverted only when not editing; buttons below use the same rule by passing
            // !edit.
            if (!this.edit) ((CircleViewIndicator) dotLayout.getChildAt(i)).setInverted(true);
        }

        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            // Every key in ids must map to a CircleViewIndicator in numpadLayout, or the cast or
            // the later call fails.
            CircleViewIndicator button = numpadLayout.findViewById(entry.getValue());
            button.setInverted(!edit);

            button.setTouchMode(true);

            button.setOnClickListener(v -> {
                if (lock) {
                    return;
                }

                if (entry.getValue() == R.id.numpad_clear) {
                    // Clearing always calls onCleared, even with no digits entered.
                    if (clickedCounter != 0) {
                        clearDots();
                        clickedCounter = 0;
                    }

                    callback.onCleared();
                } else {
                    // Example with a limit of 4: presses one to three fill dots 0 to 2 and report
                    // at once. The fourth fills dot 3, locks input, and after 300 ms reports the
                    // digit, then onLimitReached, then clears the dots.
                    if (clickedCounter == CLICKED_LIMIT - 1) {
                        clickedCounter++;

                        addDot();

                        lock = true;

                        numpadLayout.postDelayed(() -> {
                            // The counter is reset before the callbacks run, so a callback that
                            // reads the count or presses again starts from zero.
                            clickedCounter = 0;
                            callback.onNumberClicked(entry.getKey());
                            callback.onLimitReached();
                            clearDots();
                            lock = false;
                        }, 300);

                        return;
                    }

                    clickedCounter++;

                    addDot();
                    callback.onNumberClicked(entry.getKey());
                }
            });
        }
    }

    private void addDot() {
        // Selects the dot for the digit just counted. clickedCounter has already been increased,
        // so it must be between 1 and the number of dots.
        dotLayout.getChildAt(clickedCounter - 1).setSelected(true);
    }

    private void removeDot() {
        dotLayout.getChildAt(clickedCounter - 1).setSelected(false);
    }

    public void clearDots() {
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            dotLayout.getChildAt(i).setSelected(false);
        }

        // Also resets the count, so an outside call to clearDots starts a new entry.
        clickedCounter = 0;
    }

    private int clickedCounter = 0;

    /**
     * The dot layout needs at least this many children, or addDot fails on the last digits.
     */
    public static int CLICKED_LIMIT = 4;

    public interface OnNumberSelectedCallback {
        void onNumberClicked(String tag);
        void onCleared();
        void onLimitReached();
    }
}
