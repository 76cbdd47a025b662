// Stand-in for Firebase's analytics connector interface (under the letters its implementation
// connector/b.java uses): log an event, set a user property, each from an origin.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

public interface a_2 {

    void a(String origin, String name, Bundle params);

    void a(String origin, String name, Object value);
}
