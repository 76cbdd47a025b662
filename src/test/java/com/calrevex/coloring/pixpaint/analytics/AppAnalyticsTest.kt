/*
 * Checks how AppAnalytics sends each event to three loggers, read back by tag through
 * Robolectric's log capture. Each logger records the event in its own form: with or without the
 * pp_ prefix, and with a null, empty or filled parameter set. Only the Answers record cuts the
 * 120-character type value to its first 99 characters.
 */
package com.calrevex.coloring.pixpaint.analytics

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppAnalyticsTest {
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    // The app's start has initialized AppAnalytics.
    @Test
    fun eventsReachTheThreeLoggersAsTheCodeShapesThem() {
        val long = "v".repeat(120)
        AppAnalytics.logUseColorBucket()
        AppAnalytics.logStartWatchVideo("", long)
        assertEquals(listOf("logEvent pp_UseColorBucket", "logEvent pp_StartWatchVideo Bundle[{type=$long}]"),
                logged("AppEventsLogger"))
        assertEquals(listOf("logEvent UseColorBucket null", "logEvent pp_StartWatchVideo Bundle[{type=$long}]"),
                logged("FirebaseAnalytics"))
        assertEquals(listOf("logCustom UseColorBucket {}", "logCustom StartWatchVideo {type=${long.substring(0, 99)}}"),
                logged("Answers"))
    }
}
