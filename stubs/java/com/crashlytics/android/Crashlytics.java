// Stand-in for Crashlytics (crashlytics-android): logs the messages and exceptions it is given
// through android.util.Log (tag "Crashlytics"). Nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.d(TAG, "log " + message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
