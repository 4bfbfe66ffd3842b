package com.milero.liber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends AppTest {
    @Test
    public void authorShowsWorks() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        assertEquals("Wolfgang Amadeus Mozart", ((TextView) activity.findViewById(R.id.authorLayout).findViewById(R.id.textView1)).getText().toString());
        RecyclerView works = activity.findViewById(R.id.a_recycler_view);
        assertEquals(2, works.getAdapter().getItemCount());
    }

    @Test
    public void workShowsTracks() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        openWork(0);
        RecyclerView tracks = activity.findViewById(R.id.b_recycler_view);
        assertEquals(6, tracks.getAdapter().getItemCount());
    }

    @Test
    public void missingWorkShowsError() throws Exception {
        openAuthor("gabrieli-giovanni");
        tapRow(R.id.a_recycler_view, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("no tracks found, try later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
