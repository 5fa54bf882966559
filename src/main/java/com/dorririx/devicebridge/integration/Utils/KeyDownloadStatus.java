/*
 * Keeps the yyyyMMdd date of the last key download in app-private SharedPreferences and tells
 * RemoteKeyHandler whether a download can be skipped. getStatus returns true only in automatic
 * mode when the stored date equals today's; in every other case it returns false, which means
 * download.
 */
package com.dorririx.devicebridge.integration.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyDownloadStatus {

    private SharedPreferences sharedpreferences;
    private SimpleDateFormat formatter;
    private static final String AppPREFERENCES = "interswitchcardprefs";
    private static final String keyDownload = "download_date";
    private Date now;
    private Context keyDownloadContext;

    public KeyDownloadStatus(Context context){
        keyDownloadContext = context;
    }

    public boolean initializeStan() {
        sharedpreferences = keyDownloadContext.getSharedPreferences(AppPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        formatter = new SimpleDateFormat("yyyyMMdd");
        now = new Date();
        String currentDate = formatter.format(now);
        editor.putString(keyDownload, currentDate);
        editor.apply();
        return false;
    }

    public boolean getStatus(boolean automaticMode) {
        boolean status = false;
        sharedpreferences = keyDownloadContext.getSharedPreferences(AppPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(keyDownload)) {
            if(automaticMode){
                String download_date = sharedpreferences.getString(keyDownload, null);
                formatter = new SimpleDateFormat("yyyyMMdd");
                now = new Date();
                String currentDate = formatter.format(now);
                // Both sides use the same yyyyMMdd pattern, so the values match only on the same
                // calendar day; a date stored on any earlier day differs and gives false.
                status = download_date.equalsIgnoreCase(currentDate);
            } else {
                status = false;
            }
        } else {
            // With no stored date yet, initializeStan writes today's date and returns false. The
            // first check therefore asks for a download even in automatic mode, and a later
            // automatic check on the same day returns true.
            status = initializeStan();
        }
        return status;
    }

    /**
     * Overwrites the stored date with today's, which makes an automatic-mode getStatus return true
     * until the date changes.
     */
    public void updateKeyDownloadStatus() {
        sharedpreferences = keyDownloadContext.getSharedPreferences(AppPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        formatter = new SimpleDateFormat("yyyyMMdd");
        now = new Date();
        String currentDate = formatter.format(now);
        editor.putString(keyDownload, currentDate);
        editor.apply();
    }
}
