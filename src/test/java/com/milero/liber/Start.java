package com.milero.liber;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (README: mvn test -Dtest=Start): the site stand-in,
 * MainActivity, a tap on the splash; then prints the author rows on screen and saves the window
 * as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        RecyclerView authors = activity.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < authors.getChildCount(); i++) {
            View row = authors.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.textView1)).getText() + "  ->  "
                    + ((TextView) row.findViewById(R.id.textView2)).getText());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
