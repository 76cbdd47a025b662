// Stand-in for the com.debug.log DebugLogger library: writes debug messages to android.util.Log.
package com.debug.log;

import android.util.Log;

public final class DebugLogger {

    private static final String TAG = "DebugLogger";

    private DebugLogger() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
