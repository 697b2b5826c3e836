/*
 * Plain stand-in for the Mint crash-report service, which is not rebuilt here: it sends nothing
 * and writes what it is handed to the log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }
}
