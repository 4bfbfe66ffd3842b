/*
 * Holds shared constants and static helpers: alert dialogs, reading a stream into one string, a
 * network check, and parsing of "year-month-day hour:minute" text into a Date. Each field parser
 * cuts the text at '-', ' ' or ':' on its own, catches any exception and returns a default value.
 * dateFrom combines the parsed fields on a Calendar.
 */
package com.milero.liber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    public static final boolean DEBUG = true;

    public static final String IMAGE_SAVE_DIRNAME = "mkshfw";
    /**
     * The temporary directory is a hidden subfolder of the save directory.
     */
    public static final String IMAGE_TEMP_DIRNAME = IMAGE_SAVE_DIRNAME + "/.temporary";

    public static int REQUEST_LOGIN = 800;
    public static int REQUEST_DELIVERY = 801;
    public static int REQUEST_FILTER = 802;
    public static int REQUEST_SETTINGS = 803;
    public static int REQUEST_RELOGIN = 804;
    public static int REQUEST_SHOW_CARD = 805;
    public static int REQUEST_SELECT_DOSTAWCA = 806;
    public static int REQUEST_SELECT_KIEROWCA = 807;
    public static int REQUEST_SELECT_PRZEWOZNIK = 808;
    public static int REQUEST_ATTACHMENT = 809;

    public static int REQUEST_CAMERA = 910;
    public static int REQUEST_MEDIA = 911;

    public static int REQUEST_SETTINGS_RESULT_LOGOUT = 1;
    public static int REQUEST_SETTINGS_RESULT_DEPARTMENT = 2;

    public static String PREFS_NAME = "pl.kamsoft.mkshfw_preferences";
    public static String HELP_FORGOT_PASSWORD = "http://help.me";

    public static void showError(final Activity activity, final String s){
        // Posting to the UI thread lets this be called from a background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(android.R.string.dialog_alert_title);
                dialog.setMessage(s);
                dialog.setIcon(R.drawable.ic_error_outline_red_24dp);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    public static void showError(final Activity activity, final String title, final String s) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(title);
                dialog.setMessage(s);
                dialog.setIcon(R.drawable.ic_error_outline_red_24dp);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * These overloads resolve string resource ids and forward to the String version.
     */
    public static void showMessage(final Context context, int Title, int text) {
        showMessage(context, context.getString(Title), context.getString(text));
    }
    public static void showMessage(final Context context, int Title, String text) {
        showMessage(context, context.getString(Title), text);
    }

    /**
     * Unlike showError, this builds and shows the dialog directly, so callers must already be on
     * the UI thread.
     */
    public static void showMessage(final Context context, String Title, String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(Title);
        dialog.setMessage(text);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result="";
        String line="";
        // readLine strips line breaks and none are added back, so lines "a" and "b" give "ab".
        while((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    /**
     * Uses the same rule as AuthorsAdapter.isConnected: only Wi-Fi or mobile networks count.
     */
    public static boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * The year is the text before the first '-'. With no '-', substring throws and 0 is returned.
     */
    public static int yearFromStr(String s) {
        int d=0;
        try {
            String sc=s.substring(0, s.indexOf('-'));
            d = Integer.parseInt(sc);
        } catch(Exception e) {}
        return d;
    }

    public static int monthFromStr(String s) {
        int m=0;
        int start=s.indexOf('-')+1;
        try {
            String sc=s.substring(start);
            sc=sc.substring(0, sc.indexOf('-'));
            // The text "03" between the first two '-' yields 2, because Calendar months count from
            // 0. Failures give 0.
            m = Integer.parseInt(sc)-1;
        } catch(Exception e) {}
        return m;
    }

    public static int dayFromStr(String s) {
        int start=s.indexOf('-')+1;
        int d=1;
        try {
            String sc=s.substring(start);
            sc=sc.substring(sc.indexOf('-')+1);
            // Exactly two characters after the second '-' means there is no time part. Otherwise
            // the day ends at the first space, so a one-digit day with no time makes substring
            // throw, and the default 1 is returned.
            if (sc.length()==2) {
                d = Integer.parseInt(sc);
            } else {
                sc = sc.substring(0, sc.indexOf(' '));
                d = Integer.parseInt(sc);
            }
        } catch(Exception e) {}
        return d;
    }
    public static int hourFromStr(String s) {
        int h=0;
        // The hour is the text between the first space and the first ':'.
        int start=s.indexOf(' ')+1;
        try {
            String sc=s.substring(start);
            h = Integer.parseInt(sc.substring(0, sc.indexOf(':')));
        } catch(Exception e) {}
        return h;
    }

    public static int minuteFromStr(String s) {
        int start=s.indexOf(':')+1;
        int m=0;
        try {
            // Everything after the first ':' is parsed, so trailing seconds such as "05:30" make
            // parseInt fail, and the method returns 0.
            m = Integer.parseInt(s.substring(start));
        } catch(Exception e) {}
        return m;
    }

    /**
     * Takes a month from 1 to 12, unlike monthFromStr. Seconds and milliseconds are not set and
     * keep the current time's values. Calendar is lenient by default, so out-of-range values roll
     * into the next field.
     */
    public static Date dateFrom(int y, int m, int d, int h, int n) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, y);
        now.set(Calendar.MONTH, m-1);
        now.set(Calendar.DAY_OF_MONTH, d);
        now.set(Calendar.HOUR_OF_DAY, h);
        now.set(Calendar.MINUTE, n);
        return now.getTime();
    }

    /**
     * monthFromStr already returns a zero-based month, so no 1 is subtracted here.
     */
    public static Date dateFrom(String s) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, yearFromStr(s));
        now.set(Calendar.MONTH, monthFromStr(s));
        now.set(Calendar.DAY_OF_MONTH, dayFromStr(s));
        now.set(Calendar.HOUR_OF_DAY, hourFromStr(s));
        now.set(Calendar.MINUTE, minuteFromStr(s));
        return now.getTime();
    }

    /**
     * Works like the String version, reading the view's text again for each field.
     */
    public static Date dateFrom(TextView v) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, yearFromStr(v.getText().toString()));
        now.set(Calendar.MONTH, monthFromStr(v.getText().toString()));
        now.set(Calendar.DAY_OF_MONTH, dayFromStr(v.getText().toString()));
        now.set(Calendar.HOUR_OF_DAY, hourFromStr(v.getText().toString()));
        now.set(Calendar.MINUTE, minuteFromStr(v.getText().toString()));
        return now.getTime();
    }
}
