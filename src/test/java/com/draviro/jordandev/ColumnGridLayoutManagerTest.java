/*
 * Robolectric tests checking that ColumnGridLayoutManager, built with a default of 2 spans, picks
 * its span count from the RecyclerView's width. The mdpi qualifier makes one dp one pixel, so an
 * 800dp screen gives 400px columns, and those fit four times across the 1600px view. On a 400dp
 * screen the default is kept. attach sets the manager either after or before the first layout,
 * which covers both an already-measured view and one that still has no width.
 */
package com.draviro.jordandev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-mdpi")
public class ColumnGridLayoutManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A RecyclerView 1600px wide, twice the screen, in the Activity's window. */
    private RecyclerView attach(ColumnGridLayoutManager layoutManager, boolean layoutFirst) {
        final RecyclerView recyclerView = new RecyclerView(activity);
        // Set before layout, the manager is attached while the view still has width 0.
        if (!layoutFirst) {
            recyclerView.setLayoutManager(layoutManager);
        }
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(frame);
        // Idling runs the pending layout pass that gives the view its 1600px width.
        shadowOf(Looper.getMainLooper()).idle();
        if (layoutFirst) {
            recyclerView.setLayoutManager(layoutManager);
        }
        return recyclerView;
    }

    @Test
    public void wideScreenPicksSpanCountOfBestColumnWidth() {
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        attach(layoutManager, true);
        // columns of 800px / 2 = 400px fit 1600px four times
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-mdpi")
    public void narrowScreenKeepsDefault() {
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        attach(layoutManager, true);
        // The view is still 1600px wide, yet the narrow screen leaves the span count at its
        // default.
        assertEquals(2, layoutManager.getSpanCount());
    }

    @Test
    public void unmeasuredViewGetsSpanCountAfterLayout() {
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        final RecyclerView recyclerView = attach(layoutManager, false);
        // The width shows that layout ran after the manager was attached, so the span count was
        // worked out during that layout rather than at attach time.
        assertEquals(1600, recyclerView.getWidth());
        assertEquals(4, layoutManager.getSpanCount());
    }
}
