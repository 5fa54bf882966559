/*
 * Hands out a trace number that survives restarts by keeping the last value under one key in
 * private SharedPreferences and incrementing it on each call.
 */
package com.dorririx.devicebridge.integration.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the next system trace audit number, kept in SharedPreferences: 1, 2, 3 ... 999999, then 1
 * again.
 */
public class GenerateStan {

    private static final String AppPREFERENCES = "interswitchcardprefs";
    private static final String stanKey = "stan";
    private Context stanContext;

    public GenerateStan(Context context) {
        stanContext = context;
    }

    public synchronized int getStan() {
        SharedPreferences sharedpreferences = stanContext.getSharedPreferences(AppPREFERENCES, Context.MODE_PRIVATE);
        // An unset key reads 0 and gives 1, and 999999 gives 999999 % 999999 + 1 = 1, so results
        // always stay in 1..999999.
        int stan = sharedpreferences.getInt(stanKey, 0) % 999999 + 1;
        // commit writes synchronously. The lock covers one GenerateStan instance only.
        sharedpreferences.edit().putInt(stanKey, stan).commit();
        return stan;
    }
}
