// Stand-in for the checks Firebase's analytics connector (AnalyticsConnectorImpl.java) makes before an event
// or a user property reaches AppMeasurement, written from those calls: an origin and a name must
// be given, every event parameter needs a name and a value.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;
import android.text.TextUtils;

public final class b {

    private b() {
    }

    public static boolean a(String origin) {
        return !TextUtils.isEmpty(origin);
    }

    public static boolean b(String name) {
        return !TextUtils.isEmpty(name);
    }

    public static boolean a(String name, Bundle params) {
        if (!b(name)) {
            return false;
        }
        for (String key : params.keySet()) {
            if (TextUtils.isEmpty(key)) {
                return false;
            }
        }
        return true;
    }

    public static boolean a(String origin, String name, Bundle params) {
        for (String key : params.keySet()) {
            if (params.get(key) == null) {
                return false;
            }
        }
        return true;
    }
}
