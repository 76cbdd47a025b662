/*
 * Tests the rewarded-ad wrappers and the placement rules of VideoAds, with time moved forward on
 * Robolectric's main looper by idle. Each test resets app state and initializes the AppLovin SDK
 * before anything else runs. Wrapper tests build ads directly from id lists and show limits, then
 * count rewards through the one shared callback. The placement test finds out whether an ad was
 * shown by whether showVideoAd changed lastShowAdTime.
 */
package com.calrevex.coloring.pixpaint.video

import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.model.DateSetting
import com.calrevex.coloring.pixpaint.model.PlaceVideoConfig
import com.calrevex.coloring.pixpaint.model.VideoPlacementId
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts onRewarded calls from every ad built in a test, so its final value sums all
     * successful shows.
     */
    private var rewards = 0
    private val callback = object : AdCallback {
        override fun onRewarded(tag: String) {
            rewards++
        }

        override fun onShowFailed() {}
        override fun onClosed() {}
        override fun onLoadFailed() {}
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Before
    fun start() {
        AppTestSupport.freshState()
        AppLovinSdk.initializeSdk(app)
    }

    @Test
    fun aMultiIdAdMovesToItsNextIdAfterRepeatedLoadFailures() {
        // The first id is empty, so loading it fails. Its limits are 5 and 5.
        val ad = FacebookRewardedAd(listOf("", "f2"), listOf(5, 5), callback)
        ad.load(app)
        idle(2)
        // After 2 s the ad still sits on the empty id. By 12 s it has moved on to f2 and loaded.
        assertEquals("", ad.currentId)
        idle(10)
        assertEquals("f2", ad.currentId)
        assertTrue(ad.isLoaded)
    }

    @Test
    fun aMultiIdAdMovesOnAtItsIdsLimitAndASingleIdAdStopsAtItsLimit() {
        // f1 may be shown once and f2 five times.
        val multi = FacebookRewardedAd(listOf("f1", "f2"), listOf(1, 5), callback)
        multi.load(app)
        idle(1)
        assertTrue(multi.tryShow())
        idle(2)
        // f1 has reached its limit of 1, so a second show is refused until the ad moves to f2.
        assertFalse(multi.tryShow())
        idle(1)
        assertEquals("f2", multi.currentId)
        assertTrue(multi.tryShow())

        // A single id with a limit of 2: two shows succeed and the third is refused.
        val single = AppLovinRewardedAd("al", 2, callback)
        single.load(app)
        for (shown in listOf(true, true, false)) {
            idle(1)
            assertEquals(shown, single.tryShow())
        }
        idle(1)
        // 4 rewards = the multi-id ad's shows on f1 and on f2, plus the single-id ad's two shows.
        assertEquals(4, rewards)
    }

    @Test
    fun placementAdsFollowTheIntervalsTheTimingAndItsRatio() {
        // The placement list is replaced before setupAds, so setup builds only this one AppLovin
        // ad with a limit of 100.
        AppConfigManager.getConfig().video_config!!.videoPlacementIds = mutableListOf(VideoPlacementId("applovin", "al", 100))
        VideoAds.setupAds()
        VideoAds.preload(app)
        val day = 24 * 3600 * 1000L
        // The app counts as installed 5 days ago, which picks the timing entry for day 3 below.
        PixPaintSharedPreference.installedTime = System.currentTimeMillis() - 5 * day
        PixPaintSharedPreference.minAdInterval = 15
        PixPaintSharedPreference.maxAdInterval = 200
        // Whether a placement ad is shown, the last one being the given seconds ago.
        fun shows(enabled: Int, secondsAgo: Int, vararg timing: DateSetting, place: String = "place"): Boolean {
            idle(1)
            val last = System.currentTimeMillis() - secondsAgo * 1000L
            PixPaintSharedPreference.lastShowAdTime = last
            VideoAds.showVideoAd(PlaceVideoConfig("video", enabled, timing.toList()), place)
            idle(1)
            return PixPaintSharedPreference.lastShowAdTime != last
        }
        // A disabled config never shows an ad, even 1000 s after the last one.
        assertFalse(shows(0, 1000, DateSetting(0)))
        // 300 s is past the maximum of 200, so the ad shows.
        assertTrue(shows(1, 300, DateSetting(0, 0, 0)))
        // 10 s is under the minimum of 15, so no ad shows.
        assertFalse(shows(1, 10, DateSetting(0)))
        // The entry of the latest day reached since install decides: day 3 here.
        assertTrue(shows(1, 100, DateSetting(0, 0, 0), DateSetting(3), DateSetting(9, 0, 0)))
        assertFalse(shows(1, 100, DateSetting(0), DateSetting(3, 0, 0)))
        // begin 2: only from the place's third ask.
        assertEquals(listOf(false, false, true), (1..3).map { shows(1, 100, DateSetting(0, 2), place = "begin") })
    }
}
