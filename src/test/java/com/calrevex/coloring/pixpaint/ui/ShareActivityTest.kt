/*
 * Exercises the share screen under Robolectric with native graphics and the stub server. Before
 * opening the activity, each test writes a 4x4 picture, its greyscale copy and a four-point saved
 * trace. The tests cover the timelapse replay, copying the tag, video export and the share or
 * download it feeds, the storage permission request, the daily share reward that unlocks a paid
 * picture, and the home and back buttons. Export tests wait on background work by pumping in 500
 * ms steps. Frame counts come from running ffprobe on the exported file.
 */
package com.calrevex.coloring.pixpaint.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.data.PictureRepository
import com.calrevex.coloring.pixpaint.getSocialShareCountPerDay2
import com.calrevex.coloring.pixpaint.getPicturesConfig2
import com.calrevex.coloring.pixpaint.getShareTime2
import com.calrevex.coloring.pixpaint.model.Vector2DInt
import com.calrevex.coloring.pixpaint.setShareTime
import com.calrevex.coloring.pixpaint.setSocialShareCountPerDay
import com.calrevex.coloring.pixpaint.ui.widget.CommonDialog
import com.calrevex.coloring.pixpaint.ui.widget.PixTimelaspeAnimation
import com.calrevex.coloring.pixpaint.utils.Utils
import com.calrevex.coloring.pixpaint.video.VideoAds
import com.google.gson.Gson
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The share screen on a 4x4 picture painted in the test: its file, grey copy and saved trace. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareActivityTest {
    companion object {
        /**
         * Started once for the class, serving the default config and the stub pictures folder.
         */
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTestSupport.startServer(File("src/main/res/raw/default_config.json"), File("stubs/server/pictures"))
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val name = "pic.png"
    /**
     * Where the repository keeps pic.png. The saved picture, its greyscale copy and the activity
     * extras all use it.
     */
    private val path get() = PictureRepository.getPictureFilePath(name)
    /**
     * None of these cells lies in transparent row 2. By the checkerboard rule below they are red,
     * blue, blue and red.
     */
    private val trace = listOf(Vector2DInt(0, 0), Vector2DInt(1, 0), Vector2DInt(2, 1), Vector2DInt(3, 3))
    private val picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
    /**
     * The exported video. The download test compares its copy against this file, and job8 blocks
     * the folder it goes into.
     */
    private val video get() = File(Environment.getExternalStorageDirectory(), "PixPaint/temp.mp4")

    @Before
    fun paintPicture() {
        AppTestSupport.freshState()
        // Row 2 is transparent; elsewhere a cell is red where x + y is even and blue where it is
        // odd.
        for (y in 0..3) for (x in 0..3) picture.setPixel(x, y, if (y == 2) 0 else if ((x + y) % 2 == 0) Color.RED else Color.BLUE)
        File(path).parentFile!!.mkdirs()
        FileOutputStream(path).use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        FileOutputStream(PictureRepository.toGreyscaleUrl(path)).use { Utils.toGreyscale(picture).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // As PaintingActivity.saveTimelapseTrace stores it.
        PixPaintSharedPreference.putString2(name, Gson().toJson(trace))
        // Both permissions are granted for every test; job5 denies one again.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // Each test has its own external storage folder; FileProvider keeps the roots it read first.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    // With the extras PaintingActivity passes.
    private fun open() = Robolectric.buildActivity(ShareActivity::class.java, Intent()
            .putExtra(ShareActivity.imageIdKey, name).putExtra(ShareActivity.fileUrlKey, path)).setup().get()

    private fun ShareActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun ShareActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Stops when done() holds or after seconds × 5 pumps of 500 ms (300 by default). It returns
     * quietly either way, so callers assert afterwards.
     */
    private fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        var i = 0
        while (!done() && i++ < seconds * 5) AppTestSupport.pump(500)
    }

    /**
     * Registers only a package name with the shadow package manager, which is enough for the
     * screen to treat that app as installed.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /**
     * Changes the per-day share reward on the current config and caches it for the screen to read.
     */
    private fun rewardsPerDay(n: Int) = AppConfigManager.setCachedConfig(AppConfigManager.getConfig().apply { ui_params_config!!.socialSharedRewardPerDay = n })

    /**
     * Runs ffprobe, which must be on the machine's path, to count the decoded frames of the first
     * video stream. csv=p=0 prints the bare number, and toInt throws on any other output.
     */
    private fun frames(file: File) = ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
            "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readText().trim().toInt()

    /**
     * Local midnight of the current day, in milliseconds.
     */
    private fun startOfToday() = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun job1_timelapseReplaysTheTraceOverTheGreyPictureAndReplayStartsFromEmpty() {
        val clock = TestScheduler()
        // With the test scheduler as the computation scheduler, animation time moves only through
        // advanceTimeBy. The finally block resets it so later tests get the normal schedulers.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val share = open()
            val view = share.findViewById<PixTimelaspeAnimation>(R.id.imageViewPainting)
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // Samples the centre of a cell, each cell being a quarter of the view. For a view 400
            // px wide, cell 1 is sampled at x = 100 + 50 = 150.
            fun at(x: Int, y: Int) = shown.getPixel(x * view.width / 4 + view.width / 8, y * view.height / 4 + view.height / 8)
            trace.forEach { assertEquals(picture.getPixel(it.x, it.y), at(it.x, it.y)) }
            // An unpainted cell shows the grey picture at 60%.
            val grey = at(1, 1)
            // The grey check: an alpha range, equal red and blue channels, and red within a middle
            // band.
            assertTrue(Color.alpha(grey) in 150..156 && Color.red(grey) == Color.blue(grey) && Color.red(grey) in 70..82)

            // The player tap restarts the replay: the trace cells are cleared to 0 in the progress
            // bitmap, and one more second brings back every one of them.
            share.tap(R.id.player)
            assertTrue(trace.all { view.progressBitmap!!.getPixel(it.x, it.y) == 0 })
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            assertTrue(trace.all { view.progressBitmap!!.getPixel(it.x, it.y) == picture.getPixel(it.x, it.y) })
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun job2_tagTapCopiesTheTag() {
        val share = open()
        share.tap(R.id.tv_pixpaint_tag)
        val clip = (share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("#PixPaint", clip.getItemAt(0).text)
        assertEquals(share.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job3_exportEncodesTheFramesAndSharesToThePackageOrThroughTheChooser() {
        install("com.instagram.android")
        val share = open()
        share.tap(R.id.iv_instagram)
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay is visible while the export runs and is hidden once the share activity has
        // started.
        assertTrue(share.shown(R.id.rl_progress))
        waitFor { shadowOf(share).peekNextStartedActivity() != null }
        assertFalse(share.shown(R.id.rl_progress))
        // The base frame, one per trace point, then the 40 logo frames.
        assertEquals(1 + trace.size + 40, frames(video))
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent aimed at the installed package, carrying the FileProvider
        // content URI of temp.mp4.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.instagram.android", send.`package`)
        assertEquals(Uri.parse("content://com.pinssible.pixpaint.fileprovider/pixpaint/temp.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM))

        // The more button's chooser names no package. The two shares bring the day's count to 2,
        // and no toast appears.
        share.tap(R.id.iv_more)
        assertNull(shadowOf(share).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)
        assertEquals(2, PixPaintSharedPreference.getSocialShareCountPerDay2())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job4_downloadCopiesTheVideoToDcim() {
        val share = open()
        share.tap(R.id.iv_download)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(share.getString(R.string.save_toast), ShadowToast.getTextOfLatestToast())
        // Exactly one file lands in the public DCIM folder, byte-identical to temp.mp4.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()!!.single()
        assertTrue(saved.name.endsWith("pixpaintpic.mp4"))
        assertArrayEquals(video.readBytes(), saved.readBytes())
        assertFalse(share.shown(R.id.rl_progress))
    }

    @Test
    fun job5_withoutStoragePermissionItIsRequestedAndNothingIsExported() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val share = open()
        share.tap(R.id.iv_facebook)
        AppTestSupport.pump(2000)
        val request = shadowOf(share).lastRequestedPermission
        assertEquals(11, request.requestCode)
        // Denying write permission makes the screen request both storage permissions. Nothing is
        // exported and nothing is counted.
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertFalse(video.exists() || share.shown(R.id.rl_progress))
        assertEquals(0, PixPaintSharedPreference.getSocialShareCountPerDay2())
    }

    @Test
    fun job6_aShareToAnInstalledAppUnlocksDownloadsAndOffersAPaidPicture() {
        // One reward per day. The picture config must arrive from the stub server and the pictures
        // must be loaded, so that a paid picture exists to unlock.
        rewardsPerDay(1)
        waitFor { PixPaintSharedPreference.getPicturesConfig2().isNotEmpty() }
        PictureRepository.getOrLoadPictures()
        install("com.facebook.katana")
        // The share screen is started for a result from a real painting screen. The recorded
        // intent builds it, so its result can be fed back later.
        val painting = Robolectric.buildActivity(PaintingActivity::class.java,
                Intent().putExtra(PaintingActivity.getPicUrlKey(), path)).setup().get()
        ShareActivity.startForResult(painting, name, path)
        val request = shadowOf(painting).nextStartedActivity
        val share = Robolectric.buildActivity(ShareActivity::class.java, request).setup().get()
        assertTrue(share.shown(R.id.rl_share_tips))

        share.tap(R.id.iv_facebook)
        waitFor { (ShadowDialog.getLatestDialog() as? CommonDialog)?.isShowing == true }
        val fish = PictureRepository.getPictureFilePath("fish.png")
        // Sharing to the installed app shows the reward dialog; by then fish is unlocked and its
        // file has been downloaded.
        assertTrue(PixPaintSharedPreference.isUnlocked("fish") && File(fish).exists())
        (ShadowDialog.getLatestDialog() as CommonDialog).rootView.findViewById<View>(R.id.rl_action).performClick()
        assertTrue(share.isFinishing)
        assertEquals(fish, shadowOf(share).nextStartedActivity.getStringExtra(PaintingActivity.getPicUrlKey()))
        // The dialog's action finishes the share screen and opens painting on fish. Feeding the
        // share result back then finishes the old painting screen.
        shadowOf(painting).receiveResult(request, shadowOf(share).resultCode, null)
        assertTrue(painting.isFinishing)
    }

    @Test
    fun job7_homeShowsTheReturnHomeAdAndOpensMainBackReturns() {
        AppConfigManager.getConfig()
        // The config is loaded and the ads are set up before preloading against the open screen.
        VideoAds.setupAds()
        val share = open()
        VideoAds.preload(share)
        shadowOf(Looper.getMainLooper()).idle()
        share.tap(R.id.home)
        shadowOf(Looper.getMainLooper()).idle()
        // The home tap logs StartWatchVideo with returnHome under the Answers tag, then starts
        // MainActivity. back finishes the screen.
        assertTrue(ShadowLog.getLogsForTag("Answers").any { "StartWatchVideo" in it.msg && "returnHome" in it.msg })
        assertEquals(MainActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)
        share.tap(R.id.back)
        assertTrue(share.isFinishing)
    }

    @Test
    fun job8_whenFfmpegFailsTheFailureToastShowsAndTheOverlayHides() {
        // A file stands where the video's folder goes, so ffmpeg cannot write temp.mp4.
        File(Environment.getExternalStorageDirectory(), "PixPaint").writeText("")
        install("com.instagram.android")
        val share = open()
        share.tap(R.id.iv_instagram)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(share.getString(R.string.generate_video_failed), ShadowToast.getTextOfLatestToast())
        // After the failure the overlay hides, no activity starts and the share is not counted.
        assertFalse(share.shown(R.id.rl_progress))
        assertNull(shadowOf(share).nextStartedActivity)
        assertEquals(0, PixPaintSharedPreference.getSocialShareCountPerDay2())
    }

    @Test
    fun aShareToAnAppNotInstalledEarnsNothing() {
        waitFor { PixPaintSharedPreference.getPicturesConfig2().isNotEmpty() }
        PictureRepository.getOrLoadPictures()
        val share = open()
        share.tap(R.id.iv_facebook)
        // Without the app installed the share still starts an activity. The extra second of
        // pumping gives any reward work time to run, yet nothing is unlocked and no dialog
        // appears.
        waitFor { shadowOf(share).peekNextStartedActivity() != null }
        AppTestSupport.pump(1000)
        assertFalse(PixPaintSharedPreference.isUnlocked("fish"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withNoPaidPictureLeftAShareToAnInstalledAppStillSharesAndCounts() {
        waitFor { PixPaintSharedPreference.getPicturesConfig2().isNotEmpty() }
        // Unlocking every picture's meta id leaves no paid picture. The share still goes through
        // with no toast or overlay, and it counts once.
        PictureRepository.getOrLoadPictures().values.flatten().forEach { PixPaintSharedPreference.addUnlockedItem(it.metaId) }
        install("com.facebook.katana")
        val share = open()
        share.tap(R.id.iv_facebook)
        waitFor { shadowOf(share).peekNextStartedActivity() != null }
        AppTestSupport.pump(500)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(share.shown(R.id.rl_progress))
        assertEquals(1, PixPaintSharedPreference.getSocialShareCountPerDay2())
    }

    @Test
    fun theDayShareCountResetsOnANewDayAndTheBannerHidesAtTheLimit() {
        rewardsPerDay(1)
        // A share today with the count already at the limit of 1 hides the banner.
        PixPaintSharedPreference.setShareTime(System.currentTimeMillis())
        PixPaintSharedPreference.setSocialShareCountPerDay(1)
        assertFalse(open().shown(R.id.rl_share_tips))
        // Shared up to the limit just before midnight: a new day starts again from 0.
        PixPaintSharedPreference.setShareTime(startOfToday() - 1)
        // Opening on the new day resets the count to 0, shows the banner again and stores a share
        // time within today.
        assertTrue(open().shown(R.id.rl_share_tips))
        assertEquals(0, PixPaintSharedPreference.getSocialShareCountPerDay2())
        assertTrue(Utils.isToday(PixPaintSharedPreference.getShareTime2()))
    }
}
