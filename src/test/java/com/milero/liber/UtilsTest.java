/*
 * Checks Utils and FileMoveActivity on their own, without LibrarySite. It covers the error and
 * message dialogs and their icons, the date-string readers and builders, reading a stream into a
 * string, the connectivity check, and a move that overwrites an existing target file.
 */
package com.milero.liber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static int icon(AlertDialog dialog) {
        // Reads the dialog's framework icon view and returns the resource id its drawable was
        // created from.
        return shadowOf(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void utilsWork() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Utils.showError(activity, "broken");
        // Runs posted work so the error dialog is showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("broken", shadowOf(error).getMessage().toString());
        assertEquals(R.drawable.ic_error_outline_red_24dp, icon(error));
        Utils.showMessage(activity, "Title", "text");
        // showError uses the red error drawable, while showMessage uses the launcher icon.
        assertEquals(R.mipmap.ic_launcher, icon(ShadowAlertDialog.getLatestAlertDialog()));

        String s = "2024-09-08 09:05";
        assertEquals(2024, Utils.yearFromStr(s));
        // For "09", monthFromStr returns 8, the zero-based number that Calendar uses, while year,
        // day, hour and minute come back as written.
        assertEquals(8, Utils.monthFromStr(s));
        assertEquals(8, Utils.dayFromStr(s));
        assertEquals(9, Utils.hourFromStr(s));
        assertEquals(5, Utils.minuteFromStr(s));
        // dayFromStr also works on a date with no time part.
        assertEquals(8, Utils.dayFromStr("2024-09-08"));
        Calendar c = Calendar.getInstance();
        c.setTime(Utils.dateFrom(s));
        assertEquals(Calendar.SEPTEMBER, c.get(Calendar.MONTH));
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        // This overload takes the month as written, so passing 9 also gives SEPTEMBER, the same
        // month monthFromStr reported as 8.
        c.setTime(Utils.dateFrom(2024, 9, 8, 9, 5));
        assertEquals(Calendar.SEPTEMBER, c.get(Calendar.MONTH));

        // Lines are joined with no separator, so "a\nb" gives "ab".
        assertEquals("ab", Utils.convertInputStreamToString(new ByteArrayInputStream("a\nb".getBytes())));
        // Robolectric starts with a connected network; clearing the active network info makes
        // isConnected false.
        assertTrue(Utils.isConnected(activity));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Utils.isConnected(activity));
    }

    @Test
    public void fileMoveReplacesTarget() throws Exception {
        File dir = Files.createTempDirectory("move").toFile();
        File source = new File(dir, "source.mp3");
        File target = new File(dir, "target.mp3");
        Files.write(source.toPath(), "new".getBytes());
        Files.write(target.toPath(), "old".getBytes());
        Intent intent = new Intent().putExtra("Source", source.getPath()).putExtra("Target", target.getPath());
        // FileMoveActivity reads the Source and Target extras and does the move during create().
        // The old target is replaced, no .old copy is left beside it, and the activity finishes
        // itself.
        FileMoveActivity activity = Robolectric.buildActivity(FileMoveActivity.class, intent).create().get();
        assertFalse(source.exists());
        assertEquals("new", new String(Files.readAllBytes(target.toPath())));
        assertFalse(new File(dir, "target.mp3.old").exists());
        assertTrue(activity.isFinishing());
    }
}
