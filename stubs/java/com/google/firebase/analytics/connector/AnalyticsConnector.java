// Stand-in for Firebase's analytics connector interface, with the two members its implementation
// AnalyticsConnectorImpl.java has: log an event, set a user property, each from an origin.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

public interface AnalyticsConnector {

    void logEvent(String origin, String name, Bundle params);

    void setUserProperty(String origin, String name, Object value);
}
