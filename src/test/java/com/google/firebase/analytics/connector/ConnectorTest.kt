/*
 * Checks that AnalyticsConnectorImpl is one shared instance and that only calls passing its checks
 * reach AppMeasurement, read from that tag's log lines. Of the three logEvent calls, exactly one
 * gets through, with empty params. The empty origin is always dropped. The user property _ce1 is
 * refused from origin app but accepted from fcm, _ce2 is accepted from frc, and an empty name is
 * dropped.
 */
package com.google.firebase.analytics.connector

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConnectorTest {
    @Test
    fun onlyCheckedEventsAndPropertiesReachAppMeasurement() {
        val connector = AnalyticsConnectorImpl.getInstance(RuntimeEnvironment.getApplication())
        assertSame(connector, AnalyticsConnectorImpl.getInstance(RuntimeEnvironment.getApplication()))
        connector.logEvent("app", "opened", null)
        connector.logEvent("", "opened", Bundle())
        connector.logEvent("app", "opened", Bundle().apply { putString("screen", null) })
        connector.setUserProperty("app", "level", 3)
        connector.setUserProperty("app", "_ce1", "x")
        connector.setUserProperty("fcm", "_ce1", "y")
        connector.setUserProperty("frc", "_ce2", "z")
        connector.setUserProperty("fcm", "", "w")
        assertEquals(listOf("logEventInternal origin=app name=opened params=Bundle[{}]",
                "setUserPropertyInternal origin=app name=level value=3",
                "setUserPropertyInternal origin=fcm name=_ce1 value=y",
                "setUserPropertyInternal origin=frc name=_ce2 value=z"),
                ShadowLog.getLogsForTag("AppMeasurement").map { it.msg })
    }
}
