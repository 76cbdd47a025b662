// Stand-in for the com.logger.util Logger library: writes the message to android.util.Log.
package com.logger.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "Logger";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
