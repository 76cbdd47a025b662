/*
 * Pins rules kept by the data and preference code, driving the real singletons inside
 * Robolectric's application. Tests that depend on stored pictures, config or works call
 * AppTestSupport.freshState() first, because those singletons hold state across tests. Before any
 * test runs, a class-wide setup points the picture and config URLs at a local port with nothing
 * listening. The fetches at start-up then fail instead of replacing what a test parses. The
 * expected values in each test are worked out from the inputs it builds, such as install-relative
 * dates or file-descriptor counts.
 */
package com.calrevex.coloring.pixpaint.data

import android.graphics.Bitmap
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintApplication
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.model.DataAppConfigParams
import com.calrevex.coloring.pixpaint.model.DataPicture
import com.calrevex.coloring.pixpaint.paintRegionCount
import com.calrevex.coloring.pixpaint.setAppConfig
import com.calrevex.coloring.pixpaint.ui.fragment.PictureCategoryFragment
import com.calrevex.coloring.pixpaint.utils.LongPref
import com.calrevex.coloring.pixpaint.utils.ObservableBooleanPreference
import com.calrevex.coloring.pixpaint.utils.ObservableIntPreference
import com.calrevex.coloring.pixpaint.utils.PreferenceStore
import com.calrevex.coloring.pixpaint.utils.StringPref
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.math.BigInteger
import java.net.ServerSocket
import java.security.MessageDigest

/** Issue 3: the rules under the jobs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    companion object {
        // The application's pictures update at its start finds no server here, so it leaves the pictures alone.
        @BeforeClass
        @JvmStatic
        fun noServer() {
            // ServerSocket(0) binds a free port and use closes it at once, so the URL names a port
            // where nothing listens and any request to it fails.
            val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
            System.setProperty("pixpaint.picturesUrl", "$dead/pictures.json")
            System.setProperty("pixpaint.configUrl", "$dead/config?accesskey=")
        }
    }

    /**
     * BigInteger(1, ...) reads the digest as a non-negative number, and %032x puts back the
     * leading zeros that number would drop, giving the 32-character lowercase hex MD5 of the
     * string's bytes.
     */
    private fun md5(s: String) = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))

    @Test
    fun signatureIsMd5OfTheJsonParamsAndTheSaltMd5() {
        val p = DataAppConfigParams()
        p.client_name = "Android_PixelPaint"; p.client_version = "1.0"; p.timestamp = 1234567890123; p.category = "ui_params_config"
        // The fields appear in this order, with the timestamp as a quoted string, so the asserted
        // signature depends on this exact text followed by the MD5 of the salt.
        val json = "{\"client_name\":\"Android_PixelPaint\",\"client_version\":\"1.0\",\"timestamp\":\"1234567890123\",\"category\":\"ui_params_config\"}"
        assertEquals(md5(json + md5("SIGNING_SALT")), ConfigRepository.buildSignature(p))
    }

    /**
     * A PreferenceStore whose four delegated properties record each read as "read v" and each
     * reported write as "old>new" in events, in call order.
     */
    class Store : PreferenceStore {
        override val preference = PixPaintApplication.appContext.getSharedPreferences("t", 0)
        override val editor = preference.edit()
        val events = ArrayList<String>()
        /**
         * The generic lambdas ignore their first argument and log only the values, so one helper
         * serves all four value types.
         */
        private fun <T> rd(): (Any, T) -> Unit = { _, v -> events.add("read $v") }
        private fun <T> wr(): (Any, T, T) -> Unit = { _, o, n -> events.add("$o>$n") }
        var b by ObservableBooleanPreference("b", false, rd(), wr())
        var i by ObservableIntPreference("i", 5, rd(), wr())
        var l by LongPref("l", 7L, rd(), wr())
        var s by StringPref("s", "x", rd(), wr())
    }

    @Test
    fun preferenceDelegatesReportReadsAndChangedWrites() {
        val st = Store()
        // First reads return the delegates' defaults, and each read is logged once.
        assertEquals(listOf(false, 5, 7L, "x"), listOf(st.b, st.i, st.l, st.s))
        assertEquals(listOf("read false", "read 5", "read 7", "read x"), st.events)
        st.events.clear()
        st.b = true; st.i = 6; st.l = 8L; st.s = "y"
        // Writing the same values a second time adds no events, so only writes that change the
        // stored value are reported: one transition per property.
        st.b = true; st.i = 6; st.l = 8L; st.s = "y"
        assertEquals(listOf("false>true", "5>6", "7>8", "x>y"), st.events)
        // The values reached the backing SharedPreferences; the read defaults differ from the
        // written values, so a missing write would show.
        assertEquals(listOf(true, 6, 8L, "y"), listOf(st.preference.getBoolean("b", false), st.preference.getInt("i", 0),
            st.preference.getLong("l", 0), st.preference.getString("s", "")))
        // The chances never drop below 0.
        PixPaintSharedPreference.paintRegionCount = 1
        // From 1 the first decrement gives 0, and the second leaves it at 0 instead of -1; the -1
        // default in the read would show a missing key.
        PixPaintSharedPreference.decrementPaintRegionCount()
        PixPaintSharedPreference.decrementPaintRegionCount()
        assertEquals(0, PixPaintSharedPreference.preferences.getInt("paintRegionCount", -1))
    }

    @Test
    fun unlockedItemsStayUnlockedAndAreSkippedForSharing() {
        AppTestSupport.freshState()
        // findAvailablePicture returns the first non-free picture not yet unlocked. It gives "a"
        // first, then "b" once "a" is unlocked, then null when both are unlocked; "free" is never
        // returned.
        PictureRepository.parsePictures(Gson().toJson(listOf(
            DataPicture("free", isFree = true, categories = listOf("Animals")),
            DataPicture("a", categories = listOf("Animals")), DataPicture("b", categories = listOf("Animals")))))
        assertFalse(PixPaintSharedPreference.isUnlocked("a"))
        assertEquals("a", PictureRepository.findAvailablePicture()!!.metaId)
        PixPaintSharedPreference.addUnlockedItem("a")
        // A null id is accepted without effect, and isUnlocked(null) is false.
        PixPaintSharedPreference.addUnlockedItem(null)
        assertTrue(PixPaintSharedPreference.isUnlocked("a"))
        assertFalse(PixPaintSharedPreference.isUnlocked("b"))
        assertFalse(PixPaintSharedPreference.isUnlocked(null))
        assertEquals("b", PictureRepository.findAvailablePicture()!!.metaId)
        PixPaintSharedPreference.addUnlockedItem("b")
        assertEquals(null, PictureRepository.findAvailablePicture())
    }

    @Test
    fun picturePathStaysInsidePictures() {
        val dir = PixPaintApplication.appContext.filesDir.path + "/pictures"
        assertEquals("$dir/a.png", PictureRepository.getPictureFilePath("a.png"))
        // The cases are a parent step, a sibling directory that shares the pictures prefix, a path
        // that climbs out after descending, and the empty name; each must throw
        // IllegalArgumentException.
        for (name in listOf("../a.png", "../picturesX/a.png", "b/../../a.png", "")) {
            try {
                PictureRepository.getPictureFilePath(name)
                // fail throws AssertionError, which the catch does not take, so a name that is
                // accepted fails the test.
                fail(name)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun newOrderPutsPicturesAddedAfterTheFirstDayFirstThenFixedThenNewest() {
        val day = 86_400_000L
        val t = PixPaintSharedPreference.installedTime
        fun pic(id: String, date: Long, fixed: Boolean = false) = DataPicture(id, addDate = date, isFixedForNew = fixed)
        // With t as the install time, after1 and after2 are more than a day after t, so they lead,
        // newest first: after2 (t+3 days), then after1 (t+2 days). Next comes fixed, although it
        // is the oldest. Then come the rest, newest first: old1 (t+12 h, inside the first day),
        // then old2 (t-2 days).
        val list = arrayListOf(pic("old2", t - 2 * day), pic("after1", t + 2 * day), pic("fixed", t - 5 * day, true),
            pic("old1", t + day / 2), pic("after2", t + 3 * day))
        PictureCategoryFragment().sortPicturesByDate(list)
        assertEquals(listOf("after2", "after1", "fixed", "old1", "old2"), list.map { it.metaId })
        // Pictures without a date go last, and equal dates keep their order.
        val more = arrayListOf(DataPicture("none", addDate = null), pic("same1", t), pic("same2", t), pic("after", t + 2 * day))
        PictureCategoryFragment().sortPicturesByDate(more)
        assertEquals(listOf("after", "same1", "same2", "none"), more.map { it.metaId })
    }

    @Test
    fun aStoredConfigThatDoesNotParseFallsBackToTheBundledOne() {
        AppTestSupport.freshState()
        // Stores text that is not valid JSON; getConfig must then return the bundled config, whose
        // socialSharedRewardPerDay is 3.
        PixPaintSharedPreference.setAppConfig("{not json")
        assertEquals(3, AppConfigManager.getConfig().ui_params_config!!.socialSharedRewardPerDay)
    }

    @Test
    fun savingAndLoadingWorksClosesTheirFiles() {
        AppTestSupport.freshState()
        // Counts this process's open file descriptors through /proc/self/fd; list() gives null
        // where that directory does not exist, and !! then fails the test.
        fun open() = File("/proc/self/fd").list()!!.size
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val before = open()
        repeat(50) { WorkStorage.getInstance().saveWork(bitmap, "w.png"); WorkStorage.getInstance().loadWork("w.png") }
        // Fifty save-and-load rounds would add at least 50 descriptors if either call left a
        // stream open; the margin of 10 allows for unrelated descriptors opened meanwhile.
        assertTrue(open() < before + 10)
    }
}
