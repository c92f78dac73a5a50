package com.PRIVETRA.chahdev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * A GridLayoutManager which changes the span count according to the width of the
 * RecyclerView, so that the columns keep about the width they would have when the
 * given span count is spread over the screen.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Empty until attached and cleared on detach, so the manager does not keep a detached
     * RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    /**
     * Constructor
     *
     * @param context
     * @param spanCount The initial span count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns spanCount unchanged when detached, not yet laid out, or in portrait; spanCount must
     * be at least 1.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView currentRecyclerView = recyclerRef.get();
        if (currentRecyclerView == null) {
            return spanCount;
        } else if (currentRecyclerView.getWidth() == 0) {
            // not laid out yet; compute again once the layout is done
            currentRecyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(currentRecyclerView));
            return spanCount;
        } else {
            Context context = currentRecyclerView.getContext();
            if (ScreenUtils.isLandscape(context)) {
                // pick the span count whose column width is closest to the desired one

                int finalSpanCount = spanCount;

                int smallestDifference = Integer.MAX_VALUE;

                // try at most 9 span counts
                int maxSuitableSpanCount = spanCount + 9;

                // Example: screen 1920, spanCount 3 gives 640; with a RecyclerView 1800 wide, 3
                // gives 600 (difference 40) and 4 gives 450 (190), which is larger, so 3 is
                // returned.
                final int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                final int recyclerViewWidth = currentRecyclerView.getWidth();

                int currentDifference;
                int previousDifference = Integer.MAX_VALUE;
                for (int trySpanCount = spanCount; trySpanCount < maxSuitableSpanCount; trySpanCount++) {
                    int tryColumnWidth = recyclerViewWidth / trySpanCount;

                    currentDifference = Math.abs(tryColumnWidth - desiredColumnWidth);
                    if (currentDifference < smallestDifference) {
                        smallestDifference = currentDifference;
                        finalSpanCount = trySpanCount;
                    } else if (currentDifference > previousDifference) {
                        // the difference grows again, so the best candidate has been found
                        return finalSpanCount;
                    }
                    previousDifference = currentDifference;
                }

                return finalSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The computed count goes to the grid alone, so spanCount keeps the count asked for and
        // each recomputation starts from it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public SpanCountLayoutListener(RecyclerView currentRecyclerView) {
            this.view = currentRecyclerView;
        }

        @SuppressWarnings("deprecation")
        // removeGlobalOnLayoutListener is deprecated
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener runs once; removeOnGlobalLayoutListener exists
                // only from Jelly Bean on.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int computedSpanCount = computeSpanCount(spanCount);
            // As on attach, the count asked for is kept.
            ColumnGridLayoutManager.super.setSpanCount(computedSpanCount);
        }
    }
}
