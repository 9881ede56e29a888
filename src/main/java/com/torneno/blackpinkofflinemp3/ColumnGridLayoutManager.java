package com.torneno.blackpinkofflinemp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Picks the span count, among the given one and the next eight, whose item width is closest
     * to the reference width divided by the given span count.
     */
    protected final int computeSpanCount(int spanCount) {
        // The RecyclerView is held weakly and cleared on detach, so this layout manager does not
        // keep a detached view alive.
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Before the first layout the width is 0 and would give item width 0. The count is
        // recomputed once layout has happened.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DeviceUtils.useAdaptiveColumns(context)) {
            // Example: a reference width of 1200 with spanCount 3 gives itemWidth 400. For a view
            // width of 2000, 5 columns (400 each) give a difference of 0, and 6 columns (333) give
            // 67, which is larger, so the loop returns 5.
            int itemWidth = DeviceUtils.getReferenceWidth(context) / spanCount;
            int minimumDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;
            for (int newSpanCount = spanCount; newSpanCount < spanCount + 9; newSpanCount++) {
                int newItemWidth = recyclerView.getWidth() / newSpanCount;
                int newDiff = Math.abs(newItemWidth - itemWidth);
                if (newDiff < minimumDiff) {
                    minimumDiff = newDiff;
                    bestSpanCount = newSpanCount;
                } else if (newDiff > lastDiff) {
                    return bestSpanCount;
                }
                lastDiff = newDiff;
            }
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The adapted count goes to the grid only; spanCount keeps the requested base count, so
        // each reattach computes from it again.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it fires only once; setSpanCount can trigger
            // another layout pass.
            // API 16 renamed the removal method. The older name is used below that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
