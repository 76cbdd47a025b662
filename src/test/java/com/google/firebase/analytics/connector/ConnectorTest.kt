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
        val connector = b.a(RuntimeEnvironment.getApplication())
        assertSame(connector, b.a(RuntimeEnvironment.getApplication()))
        connector.a("app", "opened", null as Bundle?)
        connector.a("", "opened", Bundle())
        connector.a("app", "opened", Bundle().apply { putString("screen", null) })
        connector.a("app", "level", 3 as Any)
        connector.a("app", "_ce1", "x" as Any)
        connector.a("fcm", "_ce1", "y" as Any)
        connector.a("frc", "_ce2", "z" as Any)
        connector.a("fcm", "", "w" as Any)
        assertEquals(listOf("logEventInternal origin=app name=opened params=Bundle[{}]",
                "setUserPropertyInternal origin=app name=level value=3",
                "setUserPropertyInternal origin=fcm name=_ce1 value=y",
                "setUserPropertyInternal origin=frc name=_ce2 value=z"),
                ShadowLog.getLogsForTag("AppMeasurement").map { it.msg })
    }
}
