/*
 * Tests the library screen end to end against a local server that serves the default config and
 * four red 4x4 PNGs. Each test stores a picture list in preferences and opens MainActivity. It
 * then waits on the main looper while the grey copies download, and reads the category tabs, each
 * category's grid and its cells. The picture-list URL points at a dead port except inside the
 * update test, so the application's fetch at start-up never replaces the stored list.
 */
package com.calrevex.coloring.pixpaint.ui

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.data.ConfigRepository
import com.calrevex.coloring.pixpaint.data.PictureRepository
import com.calrevex.coloring.pixpaint.model.DataPicture
import com.calrevex.coloring.pixpaint.ui.fragment.LibraryFragment
import com.calrevex.coloring.pixpaint.ui.fragment.PictureCategoryFragment
import com.calrevex.coloring.pixpaint.ui.widget.CommonDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO

/** Issue 3 jobs 2-6: the library's tabs and grids, the pictures update, downloads, opening and unlocking. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
class LibraryTest {
    companion object {
        lateinit var base: String
        lateinit var served: String
        /**
         * The port is found by binding and closing at once, so requests to this URL fail.
         */
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/pictures.json"

        @BeforeClass
        @JvmStatic
        fun server() {
            // createTempFile reserves a unique name; deleting the file frees that name for mkdirs
            // to create as a directory below.
            val dir = File.createTempFile("pictures", "").apply { delete() }
            val red = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
            for (x in 0..3) for (y in 0..3) red.setRGB(x, y, 0xFF0000)
            // No file is written for "gone", so its download fails in every test.
            for (p in listOf("Animals/cat_free", "Animals/dog", "New/dog", "New/owl")) {
                ImageIO.write(red, "png", File(dir, "$p.png").apply { parentFile.mkdirs() })
            }
            // The picture-list URL is read after startServer and kept in served before it is
            // swapped for the dead URL.
            base = AppTestSupport.startServer(File("src/main/res/raw/default_config.json"), dir).baseUrl
            served = System.getProperty("pixpaint.picturesUrl")
            // The application's own update at its start finds no server: the tests give the stored list.
            System.setProperty("pixpaint.picturesUrl", dead)
        }
    }

    lateinit var main: MainActivity

    private fun open(vararg pictures: DataPicture) {
        AppTestSupport.freshState()
        AppConfigManager.getConfig()
        // Each picture's imageURL is set to the server path for its id before the list is stored
        // as JSON for the app to read when it opens.
        pictures.forEach { it.imageURL = "$base/pictures/${it.metaId}.png" }
        PixPaintSharedPreference.picturesConfig = Gson().toJson(pictures)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until the background work has done what cond waits for. */
    private fun waitFor(cond: () -> Boolean) {
        // Checks cond up to 60 times, pumping 100 ms of looper time whenever it is false, so it
        // gives up after about 6 s of looper time. The final 300 ms lets views bind whatever
        // finished.
        repeat(60) { if (!cond()) AppTestSupport.pump(100) }
        AppTestSupport.pump(300)
    }

    private fun openStored() {
        val t = PixPaintSharedPreference.installedTime
        // Relative to install time t, cat_free is added two days later, so it counts as added
        // after the first day; owl is fixed for New, and dog is just before t. The New grid
        // therefore shows cat_free, owl, dog, and Animals shows cat_free, dog (t-1), gone (t-5).
        open(DataPicture("cat_free", isFree = true, isNew = true, categories = listOf("New", "Animals"), addDate = t + 2 * 86_400_000),
            DataPicture("dog", isNew = true, categories = listOf("Animals", "New"), addDate = t - 1),
            DataPicture("owl", isFixedForNew = true, categories = listOf("New"), addDate = t - 9),
            DataPicture("gone", categories = listOf("Animals"), addDate = t - 5))
        // gone is never served, so this wait always runs all 60 steps.
        waitFor { listOf("cat_free", "dog", "owl", "gone").all { File(main.filesDir, "pictures/${it}grey.png").exists() } }
    }

    private fun grid(category: String): RecyclerView = main.supportFragmentManager.fragments.filterIsInstance<PictureCategoryFragment>()
        .first { it.arguments!!.getString("category") == category }.view!!.findViewById(R.id.rv_pictures)

    @Suppress("UNCHECKED_CAST")
    private fun ids(category: String) = (grid(category).adapter as BaseQuickAdapter<DataPicture, *>).data.map { it.metaId }

    private fun cell(category: String, i: Int): View = grid(category).findViewHolderForAdapterPosition(i)!!.itemView

    private fun shown(category: String, id: Int) = (0..2).map { cell(category, it).findViewById<View>(id).isShown }

    private fun tabs() = (main.supportFragmentManager.findFragmentByTag("tab#0") as LibraryFragment).categoryTitles

    @Test
    fun libraryShowsTheConfigCategoriesAsTwoColumnGridsWithBadges() {
        // owl is unlocked before opening, so in New only dog, locked and not free, shows the video
        // badge.
        PixPaintSharedPreference.addUnlockedItem("owl")
        openStored()
        assertEquals(listOf("New", "Animals"), tabs())
        assertEquals(listOf("cat_free", "owl", "dog"), ids("New"))
        assertEquals(listOf("cat_free", "dog", "gone"), ids("Animals"))
        assertEquals(2, (grid("Animals").layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf(false, false, false), shown("New", R.id.iv_new))
        // The new badge shows only in the Animals grid, for the two pictures marked new (cat_free
        // and dog), and never in the New tab.
        assertEquals(listOf(true, true, false), shown("Animals", R.id.iv_new))
        assertEquals(listOf(false, false, true), shown("New", R.id.iv_video_ad))
    }

    @Test
    fun servedPicturesReplaceTheStoredListAndRefreshTheOpenGrid() {
        // The only stored picture is in a category with no tab, which leaves New empty.
        open(DataPicture("cat_free", categories = listOf("Other")))
        AppTestSupport.pump(300)
        assertEquals(listOf("New"), tabs())
        assertEquals(listOf<String>(), ids("New"))
        // The update is pointed at the served list only for this call; finally restores the dead
        // URL even if the wait or the subscription throws.
        System.setProperty("pixpaint.picturesUrl", served)
        try {
            ConfigRepository.checkPixConfigUpdate().subscribe()
            waitFor { PixPaintSharedPreference.picturesConfig.contains("owl") }
        } finally {
            System.setProperty("pixpaint.picturesUrl", dead)
        }
        // The served list replaced the stored one, and the already open New grid now shows dog and
        // owl; sorted() ignores their order.
        assertEquals(listOf("dog", "owl"), ids("New").sorted())
    }

    @Test
    fun aCellDownloadsItsPictureAndShowsTheGreyCopyAFailedOneStaysEmpty() {
        openStored()
        assertTrue(File(main.filesDir, "pictures/cat_free.png").length() > 0)
        val image = cell("Animals", 0).findViewById<ImageView>(R.id.simpleDraweeView_picture).drawable as BitmapDrawable
        // The first Animals cell shows the grey copy's pixel value, not the red of the served
        // image.
        assertEquals(Color.rgb(76, 76, 76), image.bitmap.getPixel(0, 0))
        val gone = cell("Animals", 2)
        // gone's download failed, so its cell holds a drawable with no bitmap, and tapping it
        // shows the not-ready toast.
        assertEquals(null, (gone.findViewById<ImageView>(R.id.simpleDraweeView_picture).drawable as BitmapDrawable).bitmap)
        gone.performClick()
        assertEquals(main.getString(R.string.picture_not_initial_now), ShadowToast.getTextOfLatestToast())
    }

    private fun opens(name: String) =
        assertEquals(PictureRepository.getPictureFilePath(name), shadowOf(main).nextStartedActivity.getStringExtra(PaintingActivity.getPicUrlKey()))

    @Test
    fun aFreePictureOrAnyForVipOpensThePaintingScreen() {
        openStored()
        cell("Animals", 0).performClick()
        opens("cat_free.png")
        // dog is paid and locked; with VIP on it opens just like a free picture.
        PixPaintSharedPreference.isVip = true
        cell("Animals", 1).performClick()
        opens("dog.png")
    }

    @Test
    fun aLockedPaidPictureOpensTheUnlockDialog() {
        openStored()
        cell("Animals", 1).performClick()
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        assertTrue(dialog.findViewById<ImageView>(R.id.iv_center_image).drawable != null)
        assertEquals(main.getString(R.string.unlock_for_free), dialog.findViewById<TextView>(R.id.tv_action).text)
        val vip = dialog.findViewById<TextView>(R.id.action2)
        assertEquals(main.getString(R.string.get_vip), vip.text)
        vip.performClick()
        assertEquals(GetVipActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
