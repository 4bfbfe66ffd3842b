/*
 * Checks a freshly built MainActivity without LibrarySite. The main layout stays hidden until the
 * splash is tapped, then the author list shows all its entries and the first row shows the same
 * author in two forms.
 */
package com.milero.liber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void splashTapShowsAuthors() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View main = activity.findViewById(R.id.mainLayout);
        assertEquals(View.GONE, main.getVisibility());
        activity.findViewById(R.id.backLayout).performClick();
        // Runs the work posted by the tap so the visibility change has landed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.getVisibility());
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(162, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // textView1 shows the author surname first with a comma, and textView2 shows given names
        // first.
        assertEquals("Adalid, Marcial del", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Marcial del Adalid", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
    }
}
