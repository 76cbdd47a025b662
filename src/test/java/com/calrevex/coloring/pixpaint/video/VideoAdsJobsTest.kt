/*
 * End-to-end Robolectric tests of how video ads are built from the served config and used by the
 * screens. startApp writes an edited copy of the default config, resets state, runs the splash for
 * 1.5 s and, when asked, opens MainActivity from the intent the splash started; the library screen
 * loads the ads. paint writes a small PNG and opens PaintingActivity on it. watchVideo taps the
 * action of the latest dialog, and watched counts the analytics log lines for one place. The ad
 * lists are private statics of VideoAds, so the tests read them by reflection.
 */
package com.calrevex.coloring.pixpaint.video

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.AppTestSupport.pump
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.paintLocationCount
import com.calrevex.coloring.pixpaint.paintRegionCount
import com.calrevex.coloring.pixpaint.ui.MainActivity
import com.calrevex.coloring.pixpaint.ui.PaintingActivity
import com.calrevex.coloring.pixpaint.ui.SplashActivity
import com.calrevex.coloring.pixpaint.ui.widget.CommonDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoAdsJobsTest {
    companion object {
        // Read by the stand-in server at each request: each test serves its own config.
        private val config = File.createTempFile("config", ".json")

        @BeforeClass
        @JvmStatic
        fun server() {
            AppTestSupport.startServer(config, File("stubs/server/pictures"))
        }

        // "type pid limit, ...": a placement list; pid "-" is an empty id, which loads no ad.
        fun ids(list: String) = JsonArray().apply {
            // The destructuring needs three space-separated parts per entry; an entry with fewer
            // parts throws. For example, "admob a1 2" becomes
            // {"type":"admob","pid":"a1","limitTime":2}, and "facebook - 5" gives a pid of "".
            list.split(", ").map { it.split(" ") }.forEach { (type, pid, limit) ->
                add(JsonParser().parse("""{"type":"$type","pid":"${pid.trim('-')}","limitTime":$limit}"""))
            }
        }

        /**
         * Reads a private static field of VideoAds by name. get(null) works only for a static
         * field, and the cast to a list of RewardedAd is not checked.
         */
        @Suppress("UNCHECKED_CAST")
        fun ads(name: String) = VideoAds::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as List<RewardedAd>
    }

    private val JsonObject.video get() = getAsJsonObject("video_config")

    // Serves the default config as edited, lets the splash set the ads up and, with main, opens the library (which loads them).
    private fun startApp(main: Boolean = true, edit: JsonObject.() -> Unit = {}): ActivityController<MainActivity>? {
        // The config is written before freshState, and the edit is applied to the parsed default
        // before writing.
        config.writeText(JsonParser().parse(File("src/main/res/raw/default_config.json").readText()).asJsonObject.apply(edit).toString())
        AppTestSupport.freshState()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash gets 1.5 s to fetch and set up the ads, then it is torn down.
        pump(1500)
        splash.pause().stop().destroy()
        if (!main) return null
        // MainActivity is built from the intent the splash queued, which takes that intent off the
        // queue.
        val library = Robolectric.buildActivity(MainActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        pump(1500)
        return library
    }

    private fun paint(): PaintingActivity {
        val png = File(RuntimeEnvironment.getApplication().filesDir, "pictures/p.png").apply { parentFile!!.mkdirs() }
        // A 4×4 red picture with one blue pixel, so it has two colours.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED); setPixel(0, 0, Color.BLUE) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture's path is passed under PaintingActivity's own key.
        val intent = Intent().putExtra(PaintingActivity.getPicUrlKey(), png.path)
        return Robolectric.buildActivity(PaintingActivity::class.java, intent).setup().get().also { pump(300) }
    }

    private fun watchVideo() {
        (ShadowDialog.getLatestDialog() as CommonDialog).rootView.findViewById<View>(R.id.rl_action).performClick()
        pump(300)
    }

    /**
     * Counts the FirebaseAnalytics log lines that mark a video start for the given place.
     */
    private fun watched(place: String) = ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.contains("StartWatchVideo") && it.msg.contains("reason=$place") }

    /**
     * Depth-first search by tag. Children are searched in order, the first match wins, and it
     * returns null when no view matches.
     */
    private fun find(view: View, tag: String): View? = if (view.tag == tag) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { find(group.getChildAt(it), tag) }.firstOrNull() }

    @Test
    fun setupBuildsTheAdsByTypeAndStartsVungleWithTheirIds() {
        startApp(false) {
            // The two admob entries share one type in the placement list, and vungle v1 appears in
            // both lists.
            video.add("videoPlacementIds", ids("admob a1 2, unity u1 3, admob a2 4, vungle v1 5"))
            video.add("rewardedVideoPlacementIds", ids("facebook f1 6, vungle v1 7, applovin al 8, vungle v2 9"))
        }
        val text = { name: String -> ads(name).map { if (it is MultiIdAd) "${it.javaClass.simpleName}${it.adIds}${it.showLimits}" else "${it.javaClass.simpleName} ${(it as SingleIdAd).adId} ${it.showLimit}" } }
        // The two admob ids merge into one multi-id ad at the first entry's position, keeping
        // their own limits; the other types stay single-id ads.
        assertEquals(listOf("AdmobRewardedAd[a1, a2][2, 4]", "UnityRewardedAd u1 3", "VungleRewardedAd v1 5"), text("placementAds"))
        assertEquals(listOf("FacebookRewardedAd[f1][6]", "VungleRewardedAd v1 7", "AppLovinRewardedAd al 8", "VungleRewardedAd v2 9"), text("rewardedAds"))
        // Vungle starts once, with its distinct ids from both lists: v1 is listed once.
        assertTrue(ShadowLog.getLogsForTag("Vungle").any { it.msg.endsWith("placementIds=[v1, v2]") })

        ShadowLog.clear()
        // Without video_config, none of the four ad SDKs logs anything.
        startApp(false) { remove("video_config") }
        listOf("Vungle", "MobileAds", "UnityAds", "AppLovinSdk").forEach { assertEquals(it, 0, ShadowLog.getLogsForTag(it).size) }
    }

    @Test
    fun aRewardedVideoUnlocksAPaidPictureAndOpensIt() {
        // Opens the library and taps the picture whose tag is the pictures URL with ".json"
        // replaced by "/fish.png", then taps watch in the dialog.
        fun tapFish(edit: JsonObject.() -> Unit): ActivityController<MainActivity> {
            val library = startApp(edit = edit)!!
            find(library.get().window.decorView, System.getProperty("pixpaint.picturesUrl")!!.replace(".json", "/fish.png"))!!.performClick()
            watchVideo()
            return library
        }
        // Both ids are empty, so no rewarded ad can load.
        val library = tapFish { video.add("rewardedVideoPlacementIds", ids("facebook - 5, admob - 5")) }
        assertEquals(library.get().getString(R.string.video_is_not_available), ShadowToast.getTextOfLatestToast())
        assertFalse(PixPaintSharedPreference.isUnlocked("fish"))
        // With no ad, the picture stays locked and no painting screen is started.
        assertNull(shadowOf(library.get()).peekNextStartedActivity())
        // The first library is destroyed before the second run builds a new one.
        library.pause().stop().destroy()

        // The default config loads an ad, so watching unlocks the picture and opens it in the
        // painting screen.
        val next = shadowOf(tapFish {}.get()).nextStartedActivity
        assertTrue(PixPaintSharedPreference.isUnlocked("fish"))
        assertEquals(PaintingActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra(PaintingActivity.getPicUrlKey())!!.endsWith("/fish.png"))
    }

    @Test
    fun rewardedVideosFromTheBucketAndLocateDialogsAddTheConfiguredChances() {
        // The two chance amounts differ, so each one shows which button added it.
        startApp { getAsJsonObject("ui_params_config").apply { addProperty("watchVideoAddPaintRegionChance", 4); addProperty("watchVideoAddLocationChance", 6) } }
        // Both counts start at zero, so each result equals exactly one reward.
        PixPaintSharedPreference.paintRegionCount = 0
        PixPaintSharedPreference.paintLocationCount = 0
        val painting = paint()
        painting.findViewById<View>(R.id.iv_paint_region).performClick()
        watchVideo()
        painting.findViewById<View>(R.id.iv_locate_region).performClick()
        watchVideo()
        assertEquals(4, PixPaintSharedPreference.paintRegionCount)
        assertEquals(6, PixPaintSharedPreference.paintLocationCount)
    }

    @Test
    fun startPaintingShowsAVideoAndADisabledQuitPaintingNone() {
        startApp { video.getAsJsonObject("ad_quitPainting").addProperty("enabled", 0) }
        // No video shown yet: past the maximum interval, whatever the timing's ratio.
        val painting = paint()
        assertEquals(1, watched("startPainting"))
        // Past the maximum interval again: only the disabled config keeps the video away.
        PixPaintSharedPreference.lastShowAdTime = 0
        painting.onBackPressed()
        pump(300)
        assertEquals(0, watched("quitPainting"))
    }

    @Test
    fun theFiveMinutePromptShowsOnlyWhenAnAdIsReady() {
        // The library, which loads the ads, is not open yet.
        startApp(false) { video.add("videoPlacementIds", ids("admob a1 5")); video.getAsJsonObject("ad_startPainting").addProperty("enabled", 0) }
        // The library has not opened yet, so no ad is loaded.
        paint()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        // No ad is ready, so five minutes of painting bring no prompt.
        assertNull(ShadowDialog.getLatestDialog())
        // Opening the library loads the admob placement ad.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        pump(500)
        val painting = paint()
        // With an ad now loaded, the same five minutes show the time_to_ad prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        val prompt = ShadowDialog.getLatestDialog() as CommonDialog
        assertTrue(prompt.isShowing)
        assertTrue(AppTestSupport.visibleTexts(prompt.rootView).contains(painting.getString(R.string.time_to_ad)))
    }

    @Test
    fun thePaintingBannerShowsOnceLoaded() {
        // Only state is reset here: no config is served and no splash runs before painting.
        AppTestSupport.freshState()
        assertEquals(View.VISIBLE, paint().findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun pauseResumeAndDestroyReachEveryAd() {
        val library = startApp()!!
        ShadowLog.clear()
        // The log is cleared first, so only the pause and resume messages are counted.
        library.pause().resume()
        // The admob objects, one in each list, tell the SDK; the others have nothing to forward.
        assertEquals(listOf("pause", "pause", "resume", "resume"), ShadowLog.getLogsForTag("RewardedVideoAd").map { it.msg })
        // After destroy, every ad in both lists has dropped its context.
        library.pause().stop().destroy()
        (ads("placementAds") + ads("rewardedAds")).forEach { assertNull(if (it is MultiIdAd) it.context else (it as SingleIdAd).context) }
    }
}
