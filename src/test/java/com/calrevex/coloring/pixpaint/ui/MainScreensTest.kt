/*
 * Tests MainActivity's bottom tabs, the My Artwork grid with the actions on a saved work, and
 * SettingActivity, against a local server that serves the default config. Works are written
 * through WorkStorage into the app's files directory. The tests read the same paths back (MyWorks,
 * Progress, Timelapses and a folder named after the picture) to see what an action kept or
 * removed. Each action test builds one complete work of fish.png, opens My Artwork and taps its
 * cell to get the action dialog. Fragments are found by the tags tab#0 and tab#1, and the looper
 * is pumped after each tap so fragment changes land before the checks.
 */
package com.calrevex.coloring.pixpaint.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.data.PictureRepository
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.calrevex.coloring.pixpaint.ui.widget.GuideDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Issue 8: Main's tabs, the My Artwork list with its Continue, Restart and Delete, and Settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreensTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTestSupport.startServer(File("src/main/res/raw/default_config.json"), File.createTempFile("none", ""))
        }
    }

    lateinit var controller: ActivityController<MainActivity>
    lateinit var main: MainActivity
    /**
     * A getter, so each use reads the current application's files directory, with a trailing
     * slash.
     */
    private val files get() = RuntimeEnvironment.getApplication().filesDir.path + "/"

    private fun bitmap(color: Int) = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun openMain() {
        AppTestSupport.freshState()
        AppConfigManager.getConfig()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        AppTestSupport.pump(300)
    }

    /**
     * Taps child i of the bottom bar: 0 is the library and 1 is My Artwork, as the title checks
     * show.
     */
    private fun tab(i: Int) {
        main.findViewById<ViewGroup>(R.id.ct_bottom_category).getChildAt(i).performClick()
        AppTestSupport.pump(300)
    }

    /**
     * !! fails the test if the tab's fragment was never added.
     */
    private fun shows(i: Int) = main.supportFragmentManager.findFragmentByTag("tab#$i")!!.isVisible

    private fun artwork(i: Int): View {
        val list = main.supportFragmentManager.findFragmentByTag("tab#1")!!.view!!.findViewById<RecyclerView>(R.id.rv_pictures)
        // Every cell lookup also asserts that the artwork grid has two columns.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun assertTitle(id: Int) = assertEquals(main.getString(id), main.title)

    @Test
    fun bottomTabsSwitchScreensAndTitleAndTheSettingsButtonOpensSettings() {
        openMain()
        assertTitle(R.string.title_category_library)
        tab(1)
        assertTitle(R.string.title_category_my_artwork)
        assertTrue(shows(1) && !shows(0))
        tab(0)
        assertTitle(R.string.title_category_library)
        assertTrue(shows(0) && !shows(1))
        // Recreated (as on rotation) with My Artwork shown, it shows the library alone.
        tab(1)
        // main must be taken from the controller again, because recreate gives a new activity
        // instance.
        main = controller.recreate().get()
        AppTestSupport.pump(300)
        assertTrue(shows(0) && !shows(1))
        main.findViewById<View>(R.id.ib_setting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun savedWorksShowNewestFirstInTwoColumns() {
        AppTestSupport.freshState()
        for ((i, name) in listOf("b.png", "c.png", "a.png").withIndex()) {
            WorkStorage.getInstance().saveWork(bitmap(Color.BLUE), name)
            // Modification times of 1,000,000, 2,000,000 and 3,000,000 ms go to b, c and a. Newest
            // first then gives a, c, b, and bad.png, at 1 ms, comes last.
            File(files + "MyWorks/" + name).setLastModified(1_000_000L * (i + 1))
        }
        // A work that does not decode is listed without a picture.
        File(files + "MyWorks/bad.png").apply { writeText("x"); setLastModified(1L) }
        openMain()
        tab(1)
        // Each cell's tag holds its work's File, so the order is read from the tags.
        assertEquals(listOf("a.png", "c.png", "b.png", "bad.png"), (0..3).map { (artwork(it).tag as File).name })
    }

    @Test
    fun withoutWorksTheEmptyViewsButtonSwitchesToTheLibrary() {
        openMain()
        tab(1)
        // With no works, the grid's first item is the empty view, whose start button switches to
        // the library.
        artwork(0).findViewById<View>(R.id.tv_start_coloring).performClick()
        AppTestSupport.pump(300)
        assertTitle(R.string.title_category_library)
        assertTrue(shows(0) && !shows(1))
    }

    /** A work of fish.png with all that painting keeps of it; opens its action dialog. */
    private fun actionDialog(): Dialog {
        AppTestSupport.freshState()
        val storage = WorkStorage.getInstance()
        // The grey copy gets a different colour from the red source, so Restart's result shows
        // which one it copied.
        storage.saveBitmap(bitmap(Color.RED), "pictures", "fish.png")
        storage.saveBitmap(bitmap(Color.rgb(76, 76, 76)), "pictures", "fishgrey.png")
        storage.saveWork(bitmap(Color.BLUE), "fish.png")
        storage.saveProgress(bitmap(Color.BLUE), "fish.png")
        storage.saveTimelapseFrame(bitmap(Color.BLUE), "fish.png")
        // A file inside gives a non-empty folder named like the picture, which Delete must remove
        // too.
        File(files + "fish.png").mkdirs()
        File(files + "fish.png/1.p").writeText("1")
        PixPaintSharedPreference.putString2("fish.png", "[{\"x\":1,\"y\":1}]")
        PixPaintSharedPreference.addPictureDuration("fish.png", 5000)
        openMain()
        tab(1)
        // Only one work exists, so cell 0 is fish.png.
        artwork(0).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun opensPainting() {
        val next = shadowOf(main).nextStartedActivity
        assertEquals(PaintingActivity::class.java.name, next.component!!.className)
        // Painting opens with the source picture's path under pictures, not the work's path.
        assertEquals(PictureRepository.getPictureFilePath("fish.png"), next.getStringExtra(PaintingActivity.getPicUrlKey()))
    }

    /** Whether the progress, timelapse, trace and time of fish.png are (all) kept. */
    private fun assertKept(kept: Boolean) {
        assertEquals(kept, File(files + "Progress/fish.png").exists())
        // The Timelapses/fish.png folder must still exist in every case, since list() on a missing
        // folder gives null and !! fails; only its emptiness changes.
        assertEquals(kept, File(files + "Timelapses/fish.png").list()!!.isNotEmpty())
        assertEquals(kept, PixPaintSharedPreference.getString2("fish.png") != "")
        assertEquals(kept, PixPaintSharedPreference.getPictureDuration("fish.png") == 5000L)
    }

    @Test
    fun continueOpensThePaintingScreenWithTheProgress() {
        val dialog = actionDialog()
        dialog.findViewById<View>(R.id.tv_continue).performClick()
        opensPainting()
        assertKept(true)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun restartClearsTheProgressAndPaintsFromTheGreyPicture() {
        actionDialog().findViewById<View>(R.id.tv_restart).performClick()
        assertKept(false)
        // The work now holds the grey copy's pixel value, not the blue it was saved with or the
        // red of the source.
        assertEquals(Color.rgb(76, 76, 76), BitmapFactory.decodeFile(files + "MyWorks/fish.png").getPixel(0, 0))
        opensPainting()
    }

    @Test
    fun deleteRemovesTheWorkAndAllItKeepsAndTheListUpdates() {
        val dialog = actionDialog()
        dialog.findViewById<View>(R.id.tv_delete).performClick()
        // Pumps so the list refresh after the deletion runs, leaving only the empty view in the
        // grid.
        AppTestSupport.pump(300)
        assertKept(false)
        assertFalse(File(files + "MyWorks/fish.png").exists() || File(files + "fish.png").exists())
        assertTrue(artwork(0).findViewById<View>(R.id.tv_start_coloring).isShown)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsShowTheVersionGuideFeedbackAndSubscription() {
        AppTestSupport.freshState()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("V 1.0.1", settings.findViewById<TextView>(R.id.tv_version).text.toString())

        settings.findViewById<View>(R.id.setting_item_guide).performClick()
        val guide = ShadowDialog.getLatestDialog() as GuideDialog
        val dots = listOf(R.id.iv_dot1, R.id.iv_dot2, R.id.iv_dot3).map { guide.findViewById<ImageView>(it) }
        // On each page the caption must match that page, and only that page's dot is created from
        // the yellow drawable; the others come from the grey one.
        for ((page, caption) in listOf(R.string.guide_1, R.string.guide_2, R.string.guide_3).withIndex()) {
            guide.findViewById<ViewPager>(R.id.vp_guide).currentItem = page
            AppTestSupport.pump(100)
            assertEquals(settings.getString(caption), guide.findViewById<TextView>(R.id.tv_description).text.toString())
            assertEquals(dots.indices.map { if (it == page) R.drawable.yellow_dot else R.drawable.grey_dot },
                dots.map { shadowOf(it.drawable).createdFromResId })
        }
        // Back on the first page, the pager holds only its own page and the next.
        guide.findViewById<ViewPager>(R.id.vp_guide).apply { currentItem = 0; AppTestSupport.pump(100); assertEquals(2, childCount) }
        guide.dismiss()

        settings.findViewById<View>(R.id.setting_item_suggest).performClick()
        // The feedback item starts a chooser that wraps an email send intent, whose subject and
        // body carry the app version.
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("PixPaint feedback (version 1.0.1)", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App Version: 1.0.1\nOS Version: "))

        settings.findViewById<View>(R.id.setting_item_subscription).performClick()
        assertEquals(GetVipActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        val toolbar = settings.findViewById<Toolbar>(R.id.my_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(settings.isFinishing)
    }
}
