package br.com.talrezo.ppcompandroid.util;

import android.util.Log;

/** The library's debug log of the PP-COMP calls and their results. */
public class LogPPComp {
    private static final String TAG = "PPComp";

    public void log(String call, int result, String data) {
        Log.d(TAG, String.format("%s returned %d: %s", call, result, data));
    }
}
