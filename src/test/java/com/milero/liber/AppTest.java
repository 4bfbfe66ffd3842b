/*
 * Shared setup for the tests that drive the app against a local LibrarySite. Each test gets a
 * fresh site and a new activity whose Ion requests go through that site, with the author list
 * already on screen. Subclasses move through screens with tapRow, openAuthor and openWork, which
 * tap a row and pump the main looper until the next view shows. field reads private activity state
 * by reflection, and the site is stopped after every test.
 */
package com.milero.liber;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import site.LibrarySite;

/** Starts the site stand-in and the app, as the start runner does, for the tests of the jobs. */
public abstract class AppTest {
    protected LibrarySite site;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        site = new LibrarySite();
        // Robolectric's player reports every source as 3000 ms long with no preparation delay.
        // Advancing the looper by 3000 ms therefore ends a track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ion's requests use the site's local port as their proxy. Absolute URLs the app asks for
        // are answered by LibrarySite, and this needs the built activity as Ion's context.
        Ion.getDefault(activity).configure().proxy("127.0.0.1", site.port());
        activity.findViewById(R.id.backLayout).performClick();
        // Runs the splash tap's posted work so the author list is visible before any test body
        // starts.
        idle();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: Ion answers on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // This is a wall-clock limit of 20 s, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            // idle runs the callbacks Ion has posted, and the sleep gives its background threads
            // time to answer.
            Thread.sleep(10);
        }
    }

    protected void tapRow(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A row that is not attached has no view holder, so findViewHolderForAdapterPosition would
        // return null. Scrolling and idling first lays out the target row.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    protected void openAuthor(String slug) throws Exception {
        tapRow(R.id.my_recycler_view, position(slug));
        final View author = activity.findViewById(R.id.authorLayout);
        waitFor(() -> author.getVisibility() == View.VISIBLE);
    }

    protected void openWork(int position) throws Exception {
        tapRow(R.id.a_recycler_view, position);
        final View play = activity.findViewById(R.id.buttonPlay);
        waitFor(() -> play.getVisibility() == View.VISIBLE);
    }

    /** A private field of the activity. */
    protected Object field(String name) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    protected static int position(String slug) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/main/assets/autor1.txt"));
        // The file's first line is skipped and index i maps to position i - 1. For example, a
        // match on the fourth line (i = 3) gives row 2. Matching on slug plus '=' stops a short
        // slug from matching a longer one that starts the same way.
        for (int i = 1; i < lines.size(); i++) if (lines.get(i).startsWith(slug + "=")) return i - 1;
        throw new IllegalArgumentException(slug);
    }
}
