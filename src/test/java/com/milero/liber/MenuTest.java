/*
 * Drives the options menu of a freshly built MainActivity through Robolectric's shadow, with no
 * LibrarySite. Share must start a chooser wrapping a plain-text send intent that carries the app
 * name and store link. About must show a dialog titled with the app name whose WebView holds the
 * two about strings.
 */
package com.milero.liber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Share and About menu items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void shareOffersStoreLink() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // getNextStartedActivity returns the intent recorded by startActivity. That is the
        // chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://play.google.com/store/apps/details?id=com.milero.liber", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTexts() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // Runs any posted work before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Searches the dialog's whole view tree for a WebView and reads the HTML last passed to
        // its loadDataWithBaseURL.
        String html = shadowOf(find(dialog.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        // The two about strings must appear joined by a single br tag.
        assertTrue(html.contains(activity.getString(R.string.b_about_1) + "<br>" + activity.getString(R.string.b_about_2)));
    }

    /**
     * Depth-first, in child order, returning the first WebView found or null when the tree has
     * none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
