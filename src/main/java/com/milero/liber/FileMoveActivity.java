/*
 * Moves the file named by the "Source" extra to the "Target" path by renaming it, then closes at
 * once without showing any layout. Both extras must be set, since new File(null) throws
 * NullPointerException.
 */
package com.milero.liber;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

public class FileMoveActivity extends Activity {
    private static final String TAG = "FileMoveActivity.java";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File sourceLocation = new File(getIntent().getStringExtra("Source"));
        // If the source cannot be made writable, nothing is moved.
        boolean canWrite = sourceLocation.setWritable(true);
        if (canWrite) {
            File targetLocation = new File(getIntent().getStringExtra("Target"));
            // An existing target is set aside, and put back if the rename fails.
            File oldTarget = new File(targetLocation.getPath() + ".old");
            boolean aside = targetLocation.exists() && targetLocation.renameTo(oldTarget);
            try {
                // renameTo reports failure by returning false, so the catch covers only thrown
                // errors.
                if (sourceLocation.renameTo(targetLocation)) {
                    if (aside) oldTarget.delete();
                } else if (aside) {
                    oldTarget.renameTo(targetLocation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
