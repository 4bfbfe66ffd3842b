/*
 * Saves an album into app storage and checks every path that reads it back. A work is saved
 * through the Save menu item, then the tests check the JSON and MP3 files under getFilesDir and
 * the icon that marks a saved work. They also check that the saved copy is used both online and
 * after offline() has stopped LibrarySite and cleared the active network. The last test checks
 * that with no network and nothing saved, the app shows a toast and stays on the author list.
 */
package com.milero.liber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Saving an album, and the paths that read the saved copy. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {
    private static final String GABRIELI = "gabrieli-giovanni";

    private File album() {
        // The path nests the package name, then the author's display name, then the work's folder
        // name.
        return new File(activity.getFilesDir(), "com.milero.liber/Giovanni Gabrieli/Canzon septimi toni");
    }

    private boolean saveShown() {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.status)).getMenu();
        // A throwaway PopupMenu gives an empty Menu to inflate into. Calling create and then
        // prepare follows the framework's order, so the item's visibility reflects the activity's
        // current state.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_save).isVisible();
    }

    /** Saves a work through the Save menu item. */
    private void save(String author, int work) throws Exception {
        openAuthor(author);
        openWork(work);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving counts as done once the activity's Tracks field turns null, read by reflection on
        // each poll.
        waitFor(() -> field("Tracks") == null);
    }

    private void offline() {
        site.stop();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Utils.isConnected report false, as UtilsTest checks.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private String[] tracks() {
        // These are the adapter's raw row strings. A leading # marks a heading, | separates title
        // from source, and a leading @ marks the row playing.
        return ((MusicsAdapter) ((RecyclerView) activity.findViewById(R.id.b_recycler_view)).getAdapter()).mDataset;
    }

    private int icon(int work) {
        RecyclerView works = activity.findViewById(R.id.a_recycler_view);
        ImageView image = works.findViewHolderForAdapterPosition(work).itemView.findViewById(R.id.imageView);
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void saveWritesAlbumAndTracks() throws Exception {
        // With no work open, the Save item is hidden.
        assertFalse(saveShown());
        openAuthor(GABRIELI);
        // A work not yet saved shows the unfold icon; after saving, the same row shows the storage
        // icon.
        assertEquals(R.mipmap.ic_unfold_more_black_48dp, icon(1));
        openWork(1);
        assertTrue(saveShown());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> field("Tracks") == null);
        // The progress dialog ends at 2, the same count as the two track files 0.mp3 and 1.mp3
        // checked below.
        assertEquals(2, ((android.app.ProgressDialog) field("prgDialog")).getProgress());

        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(album(), "Opere.json").toPath())));
        assertEquals("Canzon septimi toni", json.getString("Album"));
        // The description is stored Base64-encoded in Opere.json.
        assertTrue(new String(Base64.decode(json.getString("Desc"), Base64.DEFAULT)).contains("Canzone a otto voci"));
        assertEquals("Canzon septimi toni n. 2", json.getJSONArray("Tracks").getJSONObject(1).getString("title"));
        // In int arithmetic, 88200 / 1152 truncates to 76, and 76 * 417 gives 31692 bytes.
        assertEquals(2 * 44100 / 1152 * 417, new File(album(), "1.mp3").length());
        assertTrue(new File(album(), "0.mp3").length() > 0);

        activity.onBackPressed();
        // Two backs leave the work and then the author. Reopening the author rebuilds the works
        // list and its icons.
        activity.onBackPressed();
        openAuthor(GABRIELI);
        assertEquals(R.mipmap.ic_sd_storage_black_24dp, icon(1));
    }

    @Test
    public void offlineAuthorPlaysSavedAlbum() throws Exception {
        save("mozart-wolfgang-amadeus", 0);
        activity.onBackPressed();
        activity.onBackPressed();
        // The album is already saved before the network goes.
        offline();
        openAuthor("mozart-wolfgang-amadeus");
        RecyclerView works = activity.findViewById(R.id.a_recycler_view);
        // Offline, the author shows only the saved work: 1 row here, where OnlineTest sees 2
        // online.
        assertEquals(1, works.getAdapter().getItemCount());
        assertEquals("Requiem in re minore, K 626", ((OperasAdapter) works.getAdapter()).mDataset[0].getName());

        tapRow(R.id.a_recycler_view, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opereLayout).getVisibility());
        File requiem = new File(activity.getFilesDir(), "com.milero.liber/Wolfgang Amadeus Mozart/Requiem in re minore, K 626");
        assertEquals("#Introitus", tracks()[0]);
        // Track sources now point at local files under the saved folder instead of site URLs.
        assertEquals("Requiem aeternam|" + requiem + "/1.mp3", tracks()[1]);
        assertEquals("#Sequentia", tracks()[3]);
        // The description is read from the saved copy, and the following back closes it again.
        activity.findViewById(R.id.textView11).performClick();
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView10)).getLastLoadDataWithBaseURL().data.contains("Messa da requiem"));
        activity.onBackPressed();

        activity.findViewById(R.id.buttonPlay).performClick();
        idle();
        // Album play visits rows 1, 2, 4 and 5 and skips the headings at 0 and 3. Each 3000 ms of
        // looper time ends one track and starts the next.
        for (int row : new int[] {1, 2, 4, 5}) {
            assertTrue(tracks()[row].startsWith("@"));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
        // After the last track, no row is still marked as playing.
        for (String track : tracks()) assertFalse(track.startsWith("@"));

        tapRow(R.id.b_recycler_view, 2);
        TextView status = activity.findViewById(R.id.status);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The status counts down whole seconds left: 3000 - 600 = 2400 ms shows 02, and 3000 -
        // 1600 = 1400 ms shows 01.
        assertEquals("02", status.getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("01", status.getText().toString());
    }

    @Test
    public void savedWorkOpensFromLocalCopyOnline() throws Exception {
        save(GABRIELI, 1);
        activity.onBackPressed();
        // One back returns to the works list; with LibrarySite still running, reopening the saved
        // work takes its source from the local file, not the site.
        openWork(1);
        assertEquals("Canzon septimi toni n. 2|" + album() + "/1.mp3", tracks()[1]);
    }

    @Test
    public void offlineWithoutSavedDataShowsToast() throws Exception {
        offline();
        // tapRow is used instead of openAuthor because the author screen never appears here, so
        // openAuthor's wait would time out.
        tapRow(R.id.my_recycler_view, position(GABRIELI));
        // The toast comes from asynchronous work, so the test polls until one exists.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("no internet connection, try later", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
    }
}
