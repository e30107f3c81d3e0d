/*
 * Picks a grid column count for a RecyclerView from its measured width. setSpanCount records the
 * requested count as a default, and attachment derives the applied count from it through the
 * superclass, so the default is never replaced. If the view has no width yet, a one-shot global
 * layout listener repeats the computation after layout.
 */
package com.welvivan.litllebig;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Empty until attachment; an empty reference makes computeSpanCount return the default.
     */
    protected WeakReference<RecyclerView> hostView = new WeakReference<RecyclerView>(null);
    /**
     * Last count passed to setSpanCount, the starting point of every computation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Deferred recomputation for a view measured at zero width; it unregisters itself on its first
     * callback, so it runs once.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @Override
		public final void onGlobalLayout() {
            RecyclerView view;

            view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView view;

        // if this is called asynchronously, view may be null.
        view = this.hostView.get();
        if (view == null) {
            return defaultSpanCount;
        }

        // Zero width means the view has not been laid out yet, so the default is used until the
        // listener retries after layout.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            return defaultSpanCount;
        }

        Context context = view.getContext();

        if (DisplayUtils.isAdaptiveLayout(context)) {
            int width, referenceWidth;
            int i, result, spans, difference, bestDifference, previousDifference;

            width = view.getWidth();
            // Target width of one column: the reference width split into the default number of
            // columns.
            referenceWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
            result = defaultSpanCount;
            bestDifference = Integer.MAX_VALUE;
            previousDifference = Integer.MAX_VALUE;
            // try up to 9 column counts, keeping the one whose column width is closest to the reference
            for (i = 0; i < 9; ++i) {
                spans = defaultSpanCount + i;
                difference = Math.abs((width / spans) - referenceWidth);
                if (difference < bestDifference) {
                	result = spans;
                	bestDifference = difference;
                } else if (difference > previousDifference) {
                	break;
                }
                previousDifference = difference;
            }
            return result;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.hostView = new WeakReference<RecyclerView>(view);
        // The computed count is not stored, so every computation starts from the stored default.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // A later computation, such as a pending listener callback, then returns the default.
        this.hostView = new WeakReference<RecyclerView>(null);
    }

    /*
     Override 'setSpanCount()': We need to store the span count, to be able to use it if no view is attached.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
