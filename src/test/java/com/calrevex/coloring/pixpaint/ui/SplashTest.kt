/*
 * Robolectric tests of how the splash screen fetches its config. The companion rewrites a
 * temporary JSON file from the app's default config, with chosen ad intervals and chance counts,
 * and a local server started once for the class serves that file. Each test resets app state, runs
 * a SplashActivity until it finishes, then checks which activity it started and what was left in
 * the cached config and shared preferences. Because every test shares the one file, any test that
 * calls serve with other values must restore the class default (30, 300, 3) before it ends.
 */
package com.calrevex.coloring.pixpaint.ui

import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.data.ConfigRepository
import com.calrevex.coloring.pixpaint.paintLocationCount
import com.calrevex.coloring.pixpaint.paintRegionCount
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

/** Issue 3 job 1: the splash fetches the signed config, stores the ad intervals, seeds the chances once, opens Main. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    companion object {
        /**
         * The tests rewrite this file between splash runs and expect the next fetch to see the new
         * content.
         */
        val config: File = File.createTempFile("config", ".json")

        /**
         * A null min or max leaves that key out of video_config, so the app's own defaults apply.
         * The location count is always chances + 1, so serve(30, 300, 3) seeds 3 paint chances and
         * 4 location chances.
         */
        fun serve(min: Int?, max: Int?, chances: Int) {
            // The path is relative, so the tests must run with the module root as the working
            // directory.
            val json = JsonParser().parse(File("src/main/res/raw/default_config.json").readText()).asJsonObject
            val video = json.getAsJsonObject("video_config")
            // Both keys are removed first, so a null argument drops the key instead of keeping the
            // default file's value.
            video.remove("min_ad_interval")
            video.remove("max_ad_interval")
            min?.let { video.addProperty("min_ad_interval", it) }
            max?.let { video.addProperty("max_ad_interval", it) }
            json.getAsJsonObject("ui_params_config").addProperty("defaultPaintRegionCount", chances)
            json.getAsJsonObject("ui_params_config").addProperty("defaultLocationRegionCount", chances + 1)
            config.writeText(json.toString())
        }

        @BeforeClass
        @JvmStatic
        fun server() {
            // This is the class default. The first test restores it when it finishes.
            serve(30, 300, 3)
            AppTestSupport.startServer(config, File("stubs/server/pictures"))
        }
    }

    /** Runs a splash (destroyed once it finishes, as a device does); the ms it took to open Main. */
    private fun splashOpensMainAfter(): Int {
        // setup() drives the splash through create, start and resume before the polling begins.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        var t = 0
        // Polls in 100 ms steps for at most 4000 ms, so the result is a multiple of 100. A splash
        // that never finishes returns 4000, and the test still requires that MainActivity was
        // started.
        while (!splash.get().isFinishing && t < 4000) {
            AppTestSupport.pump(100)
            t += 100
        }
        // The splash is torn down before the next run builds a new one, so two splashes are never
        // alive at once.
        splash.pause().stop().destroy()
        // nextStartedActivity takes the queued intent off the queue, so each run checks only the
        // start it caused.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        return t
    }

    @Test
    fun splashFetchesTheSignedConfigStoresIntervalsAndSeedsChancesOnce() {
        AppTestSupport.freshState()
        // The server's accesskey check is in force: a bad signature is refused.
        val bad = Request.Builder().url(ConfigRepository.getRemoteConfigUrl() + "0123")
            .post(FormBody.Builder().add("client_name", "x").add("timestamp", "1").build()).build()
        assertEquals(403, ConfigRepository.getHttpClient().newCall(bad).execute().code())

        // Any finish time from 1 s to 3 s is accepted.
        assertTrue(splashOpensMainAfter() in 1000..3000)
        assertEquals(30, AppConfigManager.getCachedConfig()!!.video_config!!.min_ad_interval)
        // The raw JSON stored in preferences must hold the served interval, not only the parsed
        // cached object.
        assertTrue(PixPaintSharedPreference.appConfig.contains("\"min_ad_interval\":30"))
        assertEquals(30, PixPaintSharedPreference.minAdInterval)
        assertEquals(300, PixPaintSharedPreference.maxAdInterval)
        assertEquals(3, PixPaintSharedPreference.paintRegionCount)
        // 4 is the 3 served chances plus one, from serve.
        assertEquals(4, PixPaintSharedPreference.paintLocationCount)

        // Paint chances drop from 3 to 2 before the second run. The second run must keep this 2
        // instead of reseeding.
        PixPaintSharedPreference.decrementPaintRegionCount()
        serve(null, null, 9)
        assertTrue(splashOpensMainAfter() in 1000..3000)
        // The second config leaves out both intervals, so they fall back to 15 and 200. The chance
        // counts stay at 2 and 4 instead of the served 9 and 10, which shows they are seeded only
        // once.
        assertEquals(15, PixPaintSharedPreference.minAdInterval)
        assertEquals(200, PixPaintSharedPreference.maxAdInterval)
        assertEquals(2, PixPaintSharedPreference.paintRegionCount)
        assertEquals(4, PixPaintSharedPreference.paintLocationCount)
        // Puts the shared file back to the class default for the tests that follow.
        serve(30, 300, 3)
    }

    @Test
    fun mainOpensAfterThreeSecondsWhenTheServerIsDown() {
        AppTestSupport.freshState()
        // Saves the configured URL so that the finally block can put it back.
        val url = System.getProperty("pixpaint.configUrl")
        // ServerSocket(0) binds a free port, and use closes it at once, so connections to that
        // port are refused.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("pixpaint.configUrl", "http://127.0.0.1:$closed/config?accesskey=")
        try {
            // With the server unreachable, the splash falls back to opening MainActivity at
            // exactly 3000 ms.
            assertEquals(3000, splashOpensMainAfter())
            assertEquals(null, AppConfigManager.getCachedConfig())
            // A failed fetch seeds no chances, so the count stays at its reset value of 0.
            assertEquals(0, PixPaintSharedPreference.paintRegionCount)
        } finally {
            System.setProperty("pixpaint.configUrl", url)
        }
    }
}
