// Stand-in for Google Play services' AppMeasurement (play-services-measurement): records the events
// and user properties it is given by logging them through android.util.Log (tag "AppMeasurement").
// Nothing is sent anywhere.
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppMeasurement {
    private static final String TAG = "AppMeasurement";
    private static AppMeasurement instance;

    private AppMeasurement() {
    }

    public static synchronized AppMeasurement getInstance(Context context) {
        if (instance == null) {
            instance = new AppMeasurement();
        }
        return instance;
    }

    public void logEventInternal(String origin, String name, Bundle params) {
        Log.d(TAG, "logEventInternal origin=" + origin + " name=" + name + " params=" + params);
    }

    public void setUserPropertyInternal(String origin, String name, Object value) {
        Log.d(TAG, "setUserPropertyInternal origin=" + origin + " name=" + name + " value=" + value);
    }
}
