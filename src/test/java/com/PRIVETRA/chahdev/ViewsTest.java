/*
 * Tests three custom views on a bare Activity: ColumnGridLayoutManager's span count by width and
 * orientation, set through Config qualifiers; SelectiveDividerItemDecoration's offsets and divider
 * bounds in a mixed list; and SlidingPanel's fade and saved state. Each test attaches views and
 * idles the main looper so layout has run before anything is measured.
 */
package com.PRIVETRA.chahdev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A plain Activity, so each test sets its own content.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The span count after a RecyclerView of that width, with 3 asked for, is laid out and attached twice more. */
    private int spanCount(int width) {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // The frame gives the RecyclerView exactly this width.
        frame.addView(view, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        shadowOf(getMainLooper()).idle();
        // attached again each time, it starts from the 3 asked for, not from its last result
        for (int i = 0; i < 2; i++) {
            frame.removeView(view);
            frame.addView(view);
            shadowOf(getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void columnsFollowTheWidthInLandscape() {
        // At mdpi one dp is one pixel, so the widths are the same in both units: 1800 keeps the 3
        // asked for and 2600 gives 4.
        assertEquals(3, spanCount(1800));
        assertEquals(4, spanCount(2600));
        assertEquals(3, new ColumnGridLayoutManager(activity, 3).computeSpanCount(3));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void columnsStayInPortrait() {
        // The 2600 width that gives 4 in landscape keeps 3 here.
        assertEquals(3, spanCount(2600));
    }

    /**
     * Marks an item as dividable through DividerSelector; a holder without it gets no divider, as
     * position 2 shows.
     */
    static class Dividable extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerSelector {
        Dividable(View view) {
            super(view);
        }

        @Override
        public boolean isDividable() {
            return true;
        }
    }

    @Test
    public void dividersGoBeforeDividableItems() throws Exception {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return 4;
            }

            @Override
            public int getItemViewType(int position) {
                // Only position 2 gets a plain holder; positions 0, 1 and 3 get Dividable.
                return position == 2 ? 0 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                return type == 0 ? new RecyclerView.ViewHolder(item) {} : new Dividable(item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
        });
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The theme's listDivider height, so the expected offsets follow the platform drawable.
        int divider = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();
        // Position 0 gets no gap though dividable and position 2 none as it is plain; 1 and 3 get
        // a top gap of the divider height plus a further margin, and only the last item, 3, also
        // gets a bottom gap.
        Rect[] expected = {new Rect(), new Rect(0, divider + 32, 0, 0), new Rect(), new Rect(0, divider + 16, 0, 16)};
        for (int i = 0; i < 4; i++) {
            Rect offsets = new Rect();
            decoration.getItemOffsets(offsets, view.getChildAt(i), view, null);
            assertEquals(expected[i], offsets);
        }
        // the divider is drawn in the gap before the last item, not over it
        decoration.onDraw(new Canvas(), view, null);
        // dividerBounds sees only the last divider drawn, the one before item 3.
        assertEquals(view.getChildAt(3).getTop(), dividerBounds(decoration).bottom);
        view.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        shadowOf(getMainLooper()).idle();
        // Orientation is fixed at construction, so horizontal needs a new decoration; there the
        // divider's right edge meets item 3's left.
        decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.HORIZONTAL);
        decoration.onDraw(new Canvas(), view, null);
        assertEquals(view.getChildAt(3).getLeft(), dividerBounds(decoration).right);
        // An orientation of 7, neither VERTICAL nor HORIZONTAL, is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(activity, null, 7));
    }

    private static Rect dividerBounds(SelectiveDividerItemDecoration decoration) throws ReflectiveOperationException {
        // Reads the decoration's private drawable, whose bounds were last set by onDraw.
        Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        return ((Drawable) divider.get(decoration)).getBounds();
    }

    private SlidingPanel panel() {
        // Inflating the layout again on each call gives a fresh panel, which starts VISIBLE.
        activity.setContentView(R.layout.audioplayer);
        return activity.findViewById(R.id.sliding_panel);
    }

    @Test
    public void panelFadesOutAndStaysGoneAcrossRestore() {
        SlidingPanel panel = panel();
        panel.hide();
        // hide starts a 500 ms animation; 600 ms of looper time lets it finish.
        assertEquals(500, panel.getAnimation().getDuration());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        Parcel parcel = Parcel.obtain();
        // Round-trips the saved state through a Parcel; reading with SlidingPanel's class loader
        // lets readParcelable find the state's class.
        parcel.writeParcelable(panel.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        SlidingPanel restored = panel();
        assertEquals(View.VISIBLE, restored.getVisibility());
        restored.onRestoreInstanceState(parcel.readParcelable(SlidingPanel.class.getClassLoader()));
        // Restoring the state hides a panel that was visible, so GONE survives being recreated.
        assertEquals(View.GONE, restored.getVisibility());
    }
}
