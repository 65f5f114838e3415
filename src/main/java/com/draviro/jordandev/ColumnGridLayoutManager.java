package com.draviro.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its span count to the width of the attached
 * {@link RecyclerView} on wide screens.<br/>
 * <br/>
 * If the {@code RecyclerView} has not been laid out yet, the span count is recomputed
 * after the next global layout pass.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * One-shot listener: it removes itself on the first callback, then applies a span count
     * computed now that the width is known.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(LayoutListener.this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(LayoutListener.this);
            }
            // Recompute and apply new span count:
            final int spanCount = ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }

    /**
     * At most 9 span counts are tried, from defaultSpanCount to defaultSpanCount + 8.
     */
    private static final int MAX_COLUMNS = 9;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Left without an initializer because GridLayoutManager's constructor calls the overridden
     * setSpanCount. An initializer would reset the stored value to 0 after super returns.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count whose column width best matches the screen width divided
     * by the default span count.
     *
     * @param defaultSpanCount The span count to start from and to return when no computation is possible.
     * @return The computed span count, or {@code defaultSpanCount} if there is no attached view,
     *         the view is not measured yet or the screen is not wide
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // The view has not been measured yet: recompute after the next layout pass
            // and return the default span count until then.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        // Only wide screens get a computed span count:
        if (!ScreenUtils.isWideScreen(context)) {
            return defaultSpanCount;
        }

        // Try span counts from the default upwards and keep the closest column width:
        final int columnWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
        int spanCount = 0;
        int bestSpanCount = defaultSpanCount;
        int bestDiff = Integer.MAX_VALUE;
        int lastDiff = Integer.MAX_VALUE;
        for (int i = 0; i< MAX_COLUMNS; i++) {
            spanCount = defaultSpanCount + i;
            final int measuredWidth = recyclerView.getWidth()/spanCount;
            int diff = Math.abs(measuredWidth-columnWidth);
            if (diff<bestDiff) {
                bestDiff = diff;
                bestSpanCount= spanCount;
            } else if (diff>lastDiff) {
                // The difference grows again, so the best fit has been passed.
                break;
            }
            lastDiff = diff;
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the configured span count, which the computed one does not replace.
        super.setSpanCount(this.computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so a detached view is not held, and computeSpanCount falls back to the default.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The configured value, from which onAttachedToWindow and LayoutListener start. They
        // apply their computed values through super.setSpanCount.
        this.spanCount = spanCount;
    }
}
