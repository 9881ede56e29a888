package com.torneno.blackpinkofflinemp3;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays a RecyclerView with a ColumnGridLayoutManager of 3 columns out as an Activity's content;
     * returns its width in reference widths and its span count after the first layout, which a
     * reattach keeps.
     */
    private int[] layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Before the first layout the span count is still the one given to the constructor.
        assertEquals(3, layoutManager.getSpanCount());
        // Idling runs the pending layout pass that works out the span count.
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layoutManager.getSpanCount();
        // detached and attached again, as on rotation: the count is worked out from 3 again
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        // Integer division, so a width between two multiples of the reference width rounds down.
        return new int[] {recyclerView.getWidth() / DeviceUtils.getReferenceWidth(activity), spanCount};
    }

    /**
     * At mdpi one dp is one pixel. 720dp is twice the reference width, so 3 given columns become
     * 6.
     */
    @Test
    @Config(qualifiers = "w720dp-mdpi")
    public void twiceTheReferenceWidthDoublesTheColumns() {
        assertArrayEquals(new int[] {2, 6}, layOut());
    }

    @Test
    @Config(qualifiers = "w360dp-mdpi")
    public void referenceWidthKeepsTheGivenColumns() {
        assertArrayEquals(new int[] {1, 3}, layOut());
    }
}
