/*
 * Drives the online screens against LibrarySite. It covers an author's works and Wikipedia note, a
 * work's track list and description, single-track and whole-album playback, load errors, and the
 * back key stepping out one screen at a time. Playback uses Robolectric's MediaPlayer with 3000 ms
 * tracks, so play(ms) advances looper time to move tracks forward or end them. Rows are checked
 * through the adapter's raw strings.
 */
package com.milero.liber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The online jobs, through the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends AppTest {
    private TextView authorName() {
        return activity.findViewById(R.id.authorLayout).findViewById(R.id.textView1);
    }

    private String[] tracks() {
        return ((MusicsAdapter) ((RecyclerView) activity.findViewById(R.id.b_recycler_view)).getAdapter()).mDataset;
    }

    private MediaPlayer player() throws Exception {
        // Reads the activity's private player by reflection.
        return (MediaPlayer) field("mediaPlayer");
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the device's player does as it buffers: ShadowMediaPlayer has no call for it. */
    private static void buffering(MediaPlayer mp) throws Exception {
        java.lang.reflect.Field f = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
        f.setAccessible(true);
        ((MediaPlayer.OnBufferingUpdateListener) f.get(mp)).onBufferingUpdate(mp, 50);
    }

    /** The row that is playing: the one marked with '@', or -1. */
    private int playing() {
        String[] t = tracks();
        for (int i = 0; i < t.length; i++) if (t[i].startsWith("@")) return i;
        return -1;
    }

    @Test
    public void authorShowsWorks() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        assertEquals("Wolfgang Amadeus Mozart", authorName().getText().toString());
        RecyclerView works = activity.findViewById(R.id.a_recycler_view);
        assertEquals(2, works.getAdapter().getItemCount());
        assertEquals("Eine kleine Nachtmusik, K 525", ((OperasAdapter) works.getAdapter()).mDataset[1].getName());
    }

    @Test
    public void noteOpensInAppLanguageFromSecondQuery() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        // The note link arrives after the author screen is already shown, so the test polls the
        // private authorNote until it holds the English page.
        waitFor(() -> field("authorNote").toString().contains("en.wikipedia"));
        WebView note = activity.findViewById(R.id.webView1);
        // Tapping the name toggles the note WebView, which loads the link with ?printable=yes
        // appended.
        authorName().performClick();
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("https://en.wikipedia.org/wiki/Wolfgang_Amadeus_Mozart?printable=yes", shadowOf(note).getLastLoadedUrl());
        authorName().performClick();
        assertEquals(View.GONE, note.getVisibility());

        authorName().performClick();
        // onPageFinished is called by hand, as Robolectric's WebView loads nothing. Back then
        // hides the note but stays on the author screen.
        shadowOf(note).getWebViewClient().onPageFinished(note, shadowOf(note).getLastLoadedUrl());
        activity.onBackPressed();
        assertEquals(View.GONE, note.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authorLayout).getVisibility());
    }

    @Test
    public void noteWithoutLinkInAppLanguageOrNone() throws Exception {
        openAuthor("montes-xoan");
        // Both langlinks queries find no English page; give them time to answer.
        long end = System.currentTimeMillis() + 2000;
        // No state change signals that no link was found, so the looper is pumped for the full 2 s
        // instead of using waitFor.
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        authorName().performClick();
        // With no English link, the note falls back to the author's own Wikipedia page, still with
        // ?printable=yes.
        assertEquals("http://gl.wikipedia.org/wiki/Xo%C3%A1n_Montes?printable=yes",
                shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());

        activity.onBackPressed();
        // The first back hides the note and the second leaves the author screen.
        activity.onBackPressed();
        openAuthor("gabrieli-giovanni");
        // For an author with no note, the image is fully transparent and tapping the name leaves
        // the WebView gone.
        assertEquals(0, ((ImageView) activity.findViewById(R.id.imageView2)).getImageAlpha());
        authorName().performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.webView1).getVisibility());
    }

    @Test
    public void workShowsTracks() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        openWork(0);
        assertEquals("Requiem in re minore, K 626", ((TextView) activity.findViewById(R.id.textView11)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.b_recycler_view);
        // The 7 rows include the heading rows, such as #Introitus at 0 and Sequentia at 3.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("#Introitus", tracks()[0]);
        // Each track row is the title, then |, then its MP3 URL.
        assertEquals("Kyrie|http://www.liberliber.it/mp3/mozart-wolfgang-amadeus/requiem/2.mp3", tracks()[2]);
        View heading = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Sequentia", ((TextView) heading.findViewById(R.id.textView1)).getText().toString());
        // A heading row shows its text without the # and hides the row's button image.
        assertEquals(View.GONE, heading.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPlay).getVisibility());
    }

    @Test
    public void failedAlbumPageShowsError() throws Exception {
        openAuthor("gabrieli-giovanni");
        // LibrarySite's album page for this row gives no tracks, so an error dialog appears.
        tapRow(R.id.a_recycler_view, 2);
        waitFor(() -> errorShowing());
        assertEquals("no tracks found, try later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With the site stopped, the album request fails; the error shows and the author screen
        // stays visible.
        site.stop();
        tapRow(R.id.a_recycler_view, 0);
        waitFor(() -> errorShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authorLayout).getVisibility());
    }

    /**
     * ProgressDialog is an AlertDialog, so the latest alert may be the loading dialog. Excluding
     * it makes the wait stop only at the error.
     */
    private static boolean errorShowing() {
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void titleShowsDescription() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        openWork(0);
        TextView title = activity.findViewById(R.id.textView11);
        WebView desc = activity.findViewById(R.id.webView10);
        title.performClick();
        assertEquals(View.VISIBLE, desc.getVisibility());
        String html = shadowOf(desc).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Artista:</div><div class=\"ll_metadati_valore\">Coro e orchestra"));
        // The description keeps the metadata rows, such as Artista, but carries no ll_musica_label
        // element and no Cura label.
        assertFalse(html.contains("ll_musica_label"));
        assertFalse(html.contains("Cura:"));
        title.performClick();
        assertEquals(View.GONE, desc.getVisibility());
    }

    @Test
    public void trackPlaysPausesAndStops() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        openWork(0);
        tapRow(R.id.b_recycler_view, 2);
        assertTrue(player().isPlaying());
        // Tapping row 2 starts that track and marks only that row with @.
        assertEquals(2, playing());
        play(500);
        buffering(player());
        // After 500 ms and a buffering update, the status reads 02, the whole seconds left of 3000
        // - 500 = 2500 ms.
        assertEquals("02", status());

        // Tapping the status pauses the player, and a second tap resumes it.
        activity.findViewById(R.id.status).performClick();
        assertFalse(player().isPlaying());
        activity.findViewById(R.id.status).performClick();
        assertTrue(player().isPlaying());

        // Tapping the playing row again stops it, clears the @ mark and empties the status.
        tapRow(R.id.b_recycler_view, 2);
        assertFalse(player().isPlaying());
        assertEquals(-1, playing());
        assertEquals("", status());

        // A row's button shows pause while its track plays, and play again once it has ended.
        rowButton(2).performClick();
        idle();
        assertTrue(player().isPlaying());
        assertEquals(R.mipmap.ic_pause_circle_outline_black_48dp, shadowOf(rowButton(2).getDrawable()).getCreatedFromResId());
        // One full 3000 ms track length ends playback, so the button shows play again and its tag
        // is cleared.
        play(3000);
        assertEquals(R.mipmap.ic_play_circle_outline_black_48dp, shadowOf(rowButton(2).getDrawable()).getCreatedFromResId());
        assertEquals(null, rowButton(2).getTag());
    }

    private ImageView rowButton(int row) {
        RecyclerView list = activity.findViewById(R.id.b_recycler_view);
        // This works only while the row is attached, which tapRow's scroll arranges.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.imageView);
    }

    @Test
    public void albumPlaysInOrder() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        openWork(0);
        View button = activity.findViewById(R.id.buttonPlay);
        button.performClick();
        idle();
        // The play button starts at row 1, the first non-heading row.
        assertEquals(1, playing());

        // The same button pauses the album and then resumes it.
        button.performClick();
        assertFalse(player().isPlaying());
        button.performClick();
        assertTrue(player().isPlaying());

        int[] order = {2, 4, 5};
        for (int row : order) {
            play(3000);
            // Even after a tap on row 1, the album goes on to the next track row, skipping the
            // heading at row 3.
            tapRow(R.id.b_recycler_view, 1);
            assertEquals(row, playing());
            assertTrue(player().isPlaying());
        }
        play(3000);
        // After the last track, row 5, nothing is marked and the player has stopped.
        assertEquals(-1, playing());
        assertFalse(player().isPlaying());

        button.performClick();
        idle();
        assertEquals(1, playing());
        // A long click stops album play outright.
        button.performLongClick();
        assertEquals(-1, playing());
        assertFalse(player().isPlaying());
    }

    @Test
    public void backStepsOut() throws Exception {
        openAuthor("mozart-wolfgang-amadeus");
        openWork(0);
        activity.findViewById(R.id.textView11).performClick();
        // The first back closes the description only.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.webView10).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opereLayout).getVisibility());

        tapRow(R.id.b_recycler_view, 1);
        // Back while a track plays stops it but keeps the work screen.
        activity.onBackPressed();
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opereLayout).getVisibility());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authorLayout).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertFalse(activity.isFinishing());
        // Each back steps out one level; only back from the author list finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
