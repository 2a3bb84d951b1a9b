package com.appeaser.deckview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DeckView library (com.appeaser.deckview, not served), written from the app's
 * callers. A scrolling deck of cards, one DeckChildView per item of Callback.getData(): each card
 * overlaps the one before it, a tap on a card reports onItemClick and a swipe sideways (or the
 * close button) dismisses it through onViewDismissed. The callback fills each card in
 * loadViewData and releases it in unloadViewData.
 */
public class DeckView<T> extends FrameLayout {

    /**
     * Part of a card's height that stays visible under the next card.
     */
    private static final float VISIBLE_PART = 0.4f;

    private final ScrollView scrollView;
    private final LinearLayout deck;
    private final List<DeckChildView<T>> children = new ArrayList<>();
    private Callback<T> callback;

    public DeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        deck = new LinearLayout(context);
        deck.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(12);
        deck.setPadding(padding, padding, padding, padding);
        deck.setClipChildren(false);
        deck.setClipToPadding(false);
        scrollView.addView(deck, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initialize(Callback<T> callback) {
        this.callback = callback;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the cards from Callback.getData(), in its order, and scrolls to the last one.
     */
    public void notifyDataSetChanged() {
        if (callback == null) {
            return;
        }
        for (DeckChildView<T> child : children) {
            callback.unloadViewData(child.getAttachedKey());
        }
        children.clear();
        deck.removeAllViews();

        List<T> data = callback.getData();
        if (data == null || data.isEmpty()) {
            callback.onNoViewsToDeck();
            return;
        }

        int cardWidth = getCardWidth();
        int cardHeight = DeckChildView.cardHeight(getContext(), cardWidth);
        for (int i = 0; i < data.size(); i++) {
            final T item = data.get(i);
            final DeckChildView<T> child = new DeckChildView<>(getContext(), item, cardWidth);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cardHeight);
            if (i > 0) {
                lp.topMargin = -(int) (cardHeight * (1 - VISIBLE_PART));
            }
            // Later cards lie on top of earlier ones.
            child.setTranslationZ(i);
            child.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onItemClick(item);
                }
            });
            child.setOnDismissListener(() -> {
                if (callback != null) {
                    callback.onViewDismissed(item);
                }
            });
            deck.addView(child, lp);
            children.add(child);
            callback.loadViewData(new WeakReference<>(child), item);
        }
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Cards leaving the screen release what loadViewData attached to them; notifyDataSetChanged
     * fills them again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (callback != null) {
            for (DeckChildView<T> child : children) {
                callback.unloadViewData(child.getAttachedKey());
            }
        }
        children.clear();
        super.onDetachedFromWindow();
    }

    private int getCardWidth() {
        int width = getWidth();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return Math.max(1, width - deck.getPaddingLeft() - deck.getPaddingRight());
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Data source and event receiver of the deck.
     */
    public interface Callback<T> {
        ArrayList<T> getData();

        /**
         * Fills a card: called for every card when the deck is (re)built.
         */
        void loadViewData(WeakReference<DeckChildView<T>> dcv, T item);

        /**
         * Releases what loadViewData attached to a card, before the card is dropped.
         */
        void unloadViewData(T item);

        void onViewDismissed(T item);

        void onItemClick(T item);

        void onNoViewsToDeck();
    }
}
