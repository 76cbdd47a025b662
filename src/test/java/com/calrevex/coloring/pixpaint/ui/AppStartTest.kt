/*
 * Runs the app from the splash screen against a local server whose config reorders the categories
 * and adds "Food", which no served picture has. The library must then show the served order
 * without that category. The splash must finish within the pumped time and start MainActivity. In
 * MainActivity, the library fragment's titles, the pager adapter's count and the visible tab texts
 * must all agree on the same three categories.
 */
package com.calrevex.coloring.pixpaint.ui

import android.support.v4.view.ViewPager
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.ui.fragment.LibraryFragment
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The served config orders the categories otherwise than the default and names one
            // ("Food") that no served picture has.
            val config = JsonParser().parse(File("src/main/res/raw/default_config.json").readText()).asJsonObject
            val categories = config.getAsJsonObject("ui_params_config").getAsJsonArray("pictureCategory")
            // Empties the default category list one element at a time, so only the four names
            // added next remain, in that order.
            while (categories.size() > 0) categories.remove(0)
            listOf("Nature", "Food", "New", "Animals").forEach { categories.add(it) }
            val file = File.createTempFile("config", ".json").apply { writeText(config.toString()) }
            AppTestSupport.startServer(file, File("stubs/server/pictures"))
        }
    }

    @Test
    fun splashOpensTheLibraryWithTheServedCategories() {
        AppTestSupport.freshState()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper by 3500 ms so that the splash has finished and started the next
        // activity before the checks.
        AppTestSupport.pump(3500)
        assertTrue(splash.isFinishing)
        val main = AppTestSupport.startNext() as MainActivity
        AppTestSupport.pump(500)
        assertEquals(main.getString(R.string.title_category_library), main.title)
        val library = main.supportFragmentManager.findFragmentByTag("tab#0") as LibraryFragment
        assertEquals(listOf("Nature", "New", "Animals"), library.categoryTitles)
        assertEquals(3, main.findViewById<ViewPager>(R.id.vp_categories).adapter!!.count)
        val tabs = AppTestSupport.visibleTexts(main.findViewById(R.id.slidingTabLayout_category))
        assertEquals(listOf("Nature", "New", "Animals"), tabs)
    }
}
