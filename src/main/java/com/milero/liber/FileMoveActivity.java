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
        boolean canWrite = sourceLocation.setWritable(true);
        if (canWrite) {
            File targetLocation = new File(getIntent().getStringExtra("Target"));
            if (targetLocation.exists()) {
                targetLocation.delete();
            }
            try {
                sourceLocation.renameTo(targetLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
