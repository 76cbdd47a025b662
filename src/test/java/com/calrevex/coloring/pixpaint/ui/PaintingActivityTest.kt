/*
 * Drives the painting activity under Robolectric with native graphics, against a local stub
 * server. Each test first builds a small PNG from text rows, then opens the screen on it and acts
 * through real touch events and clicks. Helpers read the renderer's private screen-to-cell mapping
 * by reflection, so taps, drags and pinches can be aimed at cells at any zoom. The painted state
 * is read back by exporting the progress bitmap. picture must run before open, because open reads
 * the path that picture sets. Tool counts, the saved trace and the sound choice are kept in shared
 * preferences, so they carry over when an activity is reopened.
 */
package com.calrevex.coloring.pixpaint.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.backgroundSound
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.calrevex.coloring.pixpaint.opengl.PaintResultListener
import com.calrevex.coloring.pixpaint.opengl.PaintingRender
import com.calrevex.coloring.pixpaint.opengl.PaintSurfaceView
import com.calrevex.coloring.pixpaint.paintLocationCount
import com.calrevex.coloring.pixpaint.paintRegionCount
import com.calrevex.coloring.pixpaint.ui.widget.CommonDialog
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import java.io.File
import java.time.Duration

/** The painting screen (issue 4) on small PNGs: r, g, b are colour groups in that order, '.' is transparent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintingActivityTest {
    companion object {
        /**
         * Runs once for the class, before any test, and serves the default config and the stub
         * pictures folder.
         */
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTestSupport.startServer(File("src/main/res/raw/default_config.json"), File("stubs/server/pictures"))
        }

        val RED = Color.RED
        val GREEN = 0xFF00AA00.toInt()
        val BLUE = Color.BLUE
        /**
         * '.' maps to 0, a fully transparent pixel. getValue throws on any other character, so
         * picture rows may use only these four.
         */
        val COLORS = mapOf('r' to RED, 'g' to GREEN, 'b' to BLUE, '.' to 0)
    }

    /**
     * Set by picture and read by open and by the share-extras check; being lateinit, calling open
     * before picture throws.
     */
    private lateinit var path: String

    @Before
    fun fresh() = AppTestSupport.freshState()

    /**
     * The row count gives the bitmap height and the first row gives its width, so all rows must be
     * the same length; a longer row makes setPixel throw. The PNG is written at full quality to
     * pictures/pic.png under the app's files folder, so every test works on a picture named
     * pic.png.
     */
    private fun picture(vararg rows: String) {
        val bitmap = Bitmap.createBitmap(rows[0].length, rows.size, Bitmap.Config.ARGB_8888)
        rows.forEachIndexed { y, row -> row.forEachIndexed { x, c -> bitmap.setPixel(x, y, COLORS.getValue(c)) } }
        val file = File(RuntimeEnvironment.getApplication().filesDir, "pictures/pic.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        path = file.path
    }

    private fun open(): ActivityController<PaintingActivity> {
        val c = Robolectric.buildActivity(PaintingActivity::class.java, Intent().putExtra("picUrl", path)).setup()
        // Pumps in 50 ms steps only while startTime is still 0, at most 100 times. The controller
        // is returned even if startTime never changed, leaving a later assertion to fail.
        for (i in 0 until 100) if (c.get().startTime == 0L) AppTestSupport.pump(50)
        return c
    }

    /**
     * Advances the main looper by 100 ms of fake time, running the tasks posted or due in that
     * window; gestures and clicks end with it so their posted work has run before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * single throws if the container holds no PaintSurfaceView, or more than one, among its direct
     * children.
     */
    private val PaintingActivity.canvas
        get() = findViewById<FrameLayout>(R.id.container).let { c ->
            (0 until c.childCount).map { c.getChildAt(it) }.single { it is PaintSurfaceView } as PaintSurfaceView
        }

    /**
     * Groups are numbered from 1 and adapter positions from 0, so group 1 is position 0. The !!
     * fails if that holder has not been laid out.
     */
    private fun PaintingActivity.swatch(group: Int) =
        findViewById<RecyclerView>(R.id.color_rv).findViewHolderForAdapterPosition(group - 1)!!.itemView

    /**
     * performClick returns true only when a click listener ran, so the assertion also proves the
     * view is wired; idling afterwards runs the click's posted work.
     */
    private fun PaintingActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick()).also { idle() }

    /**
     * getDeclaredField searches only the receiver's own class, not its superclasses, and the field
     * is made accessible before it is read.
     */
    private fun Any.field(name: String): Any =
        javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) }

    private val PaintSurfaceView.zoom get() = (field("renderer") as PaintingRender).zoom

    // The cell coordinates under a screen point, by the renderer's own mapping.
    private fun PaintSurfaceView.cellAt(sx: Float, sy: Float): PointF {
        // The screen floats are truncated toward zero before screenToWorld. worldToPixel is found
        // by name, so single fails if it is ever overloaded. The result's x and y fields are read
        // as Float.
        val r = field("renderer")
        val world = r.javaClass.getDeclaredMethod("screenToWorld", Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(r, sx.toInt(), sy.toInt())
        val p = r.javaClass.declaredMethods.single { it.name == "worldToPixel" }.apply { isAccessible = true }.invoke(r, world)
        return PointF(p.field("x") as Float, p.field("y") as Float)
    }

    // A screen point in cell (x, y): the middle of the cell's part that is on the view.
    private fun PaintSurfaceView.at(x: Int, y: Int): FloatArray {
        // The two samples at 0 and 1000 px fix a linear mapping per axis. For example, with a.x =
        // 0 and b.x = 10 (100 px per cell), cell 2 spans 200 to 300 px and the point is 250. A
        // cell spanning -50 to 50 is clamped to 0..50, giving 25. This assumes the mapping is
        // linear and unrotated, and that b differs from a.
        val a = cellAt(0f, 0f)
        val b = cellAt(1000f, 1000f)
        fun mid(c: Int, a: Float, b: Float, size: Int): Float {
            val lo = (c - a) * 1000 / (b - a)
            val hi = (c + 1 - a) * 1000 / (b - a)
            return (maxOf(lo, 0f) + minOf(hi, size.toFloat())) / 2
        }
        return floatArrayOf(mid(x, a.x, b.x, width), mid(y, a.y, b.y, height))
    }

    // One gesture: each frame holds the positions of its fingers (x1, y1[, x2, y2]).
    private fun PaintSurfaceView.touch(vararg frames: FloatArray) {
        val t = SystemClock.uptimeMillis()
        var i = 0
        fun send(action: Int, f: FloatArray) {
            // The finger count is half the frame's length. Pointer ids equal their indices, so the
            // first finger keeps id 0 for the whole gesture.
            val n = f.size / 2
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = f[2 * it]; y = f[2 * it + 1]; pressure = 1f; size = 1f } }
            // Every event shares the down time t, and each is stamped 10 ms after the one before
            // it.
            dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i++, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // The action bits for pointer index 1, used for the second finger's down and up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        var last = frames[0]
        send(MotionEvent.ACTION_DOWN, last)
        for (f in frames.drop(1)) {
            // A frame with more coordinates than the last one means the second finger lands; any
            // other frame is a move. So at most two fingers are modelled, with the second added
            // once.
            send(if (f.size > last.size) MotionEvent.ACTION_POINTER_DOWN or second else MotionEvent.ACTION_MOVE, f)
            last = f
        }
        // The second finger lifts first, then ACTION_UP carries only the first finger's
        // coordinates.
        if (last.size > 2) send(MotionEvent.ACTION_POINTER_UP or second, last)
        send(MotionEvent.ACTION_UP, last.copyOf(2))
        idle()
    }

    private fun PaintSurfaceView.tap(x: Int, y: Int) = touch(at(x, y))

    // The painted grid's cell values, read through the view's export of the progress bitmap.
    private fun PaintSurfaceView.grid(): List<String> {
        // The progress bitmap arrives through the listener once idle runs the posted work; !!
        // fails if it was not delivered. Each cell becomes the decimal value of its RGB bits with
        // alpha dropped. The expected strings use one character per cell, so they hold only while
        // every value is below 10.
        var progress: Bitmap? = null
        paintAll(true, false, PaintResultListener { p, _ -> progress = p })
        idle()
        val b = progress!!
        return (0 until b.height).map { y -> (0 until b.width).joinToString("") { x -> (b.getPixel(x, y) and 0xFFFFFF).toString() } }
    }

    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun opensWithOneNumberedSwatchPerGroupAndTheFirstSelected() {
        // Three groups, so three swatches are expected.
        picture("rrg.", "rgg.", "bbb.")
        val a = open().get()
        // Waits up to 100 pumps of 50 ms for the loading view to go.
        for (i in 0 until 100) if (a.findViewById<View>(R.id.loading).visibility != View.GONE) AppTestSupport.pump(50)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loading).visibility)
        assertTrue(a.window.decorView.shows(R.id.rl_navigation))
        assertEquals(3, a.findViewById<RecyclerView>(R.id.color_rv).adapter!!.itemCount)
        listOf(RED, GREEN, BLUE).forEachIndexed { i, color ->
            val swatch = a.swatch(i + 1)
            assertEquals("${i + 1}", swatch.findViewById<TextView>(R.id.color_number).text.toString())
            val view = swatch.findViewById<View>(R.id.color)
            val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shown))
            // The swatch's colour view is drawn offscreen, and its centre pixel must equal the
            // group colour.
            assertEquals(color, shown.getPixel(view.width / 2, view.height / 2))
            // Only group 1's swatch shows the progress bar, which marks it as selected on opening.
            assertEquals(i == 0, swatch.shows(R.id.progressBar))
        }
    }

    @Test
    fun aTapPaintsRightOrWrongAndADragPaintsItsPath() {
        // Red has five cells (four in row 0, one in row 1), so one painted red cell gives 20 and
        // four give 80.
        picture("rrrrg.", "rggbb.", "bbbgg.")
        val v = open().get().canvas
        v.tap(0, 0)
        assertEquals("100000", v.grid()[0])
        assertEquals(20, v.getGroupValue(RED))
        assertEquals(1, v.timelapseTrace.size)
        v.tap(4, 0) // green, while red is selected
        assertEquals("100010", v.grid()[0])
        assertEquals(0, v.getGroupValue(GREEN))
        v.tap(4, 0) // a wrong cell tapped again is cleared
        assertEquals("100000", v.grid()[0])
        val from = v.at(1, 0)
        // Eleven frames 10 px apart, starting at the middle of cell 1, move 100 px along row 0.
        // The trace of 4 is the first tap plus cells 1 to 3 from the drag; the wrong tap and its
        // clearing add nothing to it.
        v.touch(*(0..10).map { floatArrayOf(from[0] + it * 10, from[1]) }.toTypedArray())
        assertEquals("111100", v.grid()[0])
        assertEquals(80, v.getGroupValue(RED))
        assertEquals(4, v.timelapseTrace.size)
    }

    @Test
    fun completingAGroupSelectsTheNextAndCompletingAllShowsFinishAll() {
        // One red cell, two green and one blue, so single taps complete groups quickly.
        picture("rg", "gb")
        val a = open().get()
        val v = a.canvas
        a.swatch(1).performClick(); idle()
        // Clicking the selected swatch zooms to 4.
        assertEquals(4f, v.zoom)
        v.tap(0, 0)
        // Completing red swaps swatch 1's number for the done mark and moves the selection to
        // group 2.
        assertTrue(a.swatch(1).shows(R.id.color_done))
        assertTrue(!a.swatch(1).shows(R.id.color_number))
        assertTrue(a.swatch(2).shows(R.id.progressBar))
        v.tap(1, 0); v.tap(0, 1) // green is painted right: it is selected
        assertEquals(100, v.getGroupValue(GREEN))
        assertTrue(a.swatch(3).shows(R.id.progressBar))
        assertTrue(a.window.decorView.shows(R.id.color_done))
        v.tap(1, 1)
        // After the last cell every group is complete. The done button gives way to finish_all and
        // the zoom returns to 1.
        assertEquals(listOf("12", "23"), v.grid())
        assertTrue(!a.window.decorView.shows(R.id.color_done))
        assertTrue(a.window.decorView.shows(R.id.finish_all))
        assertEquals(1f, v.zoom)
        a.click(R.id.finish_all)
        assertEquals(ShareActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun theBucketFillsOnlyTheTouchedRegionWhileChancesLastThenOffersVideoOrVip() {
        // Red (0,0), (1,0) and (0,1) are joined. (3,0), (3,1) and (2,1) form a second red region,
        // cut off by the transparent cells and touching the first only diagonally. (4,0) is a lone
        // blue cell and row 2 is all green. Two bucket chances are set.
        picture("rr.rb", "r.rr.", "ggggg")
        PixPaintSharedPreference.paintRegionCount = 2
        val a = open().get()
        val v = a.canvas
        val count = a.findViewById<TextView>(R.id.tv_paint_region_count)
        assertEquals("2", count.text.toString())
        a.click(R.id.iv_paint_region)
        v.tap(0, 0) // its 4-connected red cells, not the red cells beyond the gap or the diagonal
        assertEquals(listOf("11000", "10000", "00000"), v.grid())
        assertEquals("1", count.text.toString())
        v.tap(4, 0)
        assertEquals("1", count.text.toString()) // a fill of one cell uses no chance
        v.tap(1, 2) // green, filled with its own group while red is selected; the last chance
        assertEquals(listOf("11002", "10000", "33333"), v.grid())
        assertEquals(0, PixPaintSharedPreference.paintRegionCount)
        assertEquals(View.GONE, count.visibility)
        v.tap(3, 0) // the tool is off: one cell
        assertEquals(listOf("11012", "10000", "33333"), v.grid())
        // With no chance left, the tool opens a dialog offering a video or VIP, and action2 leads
        // to GetVipActivity.
        a.click(R.id.iv_paint_region)
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        assertTrue(AppTestSupport.visibleTexts(dialog.rootView).containsAll(listOf(a.getString(R.string.watch_a_video), a.getString(R.string.get_vip))))
        dialog.rootView.findViewById<View>(R.id.action2).performClick()
        assertEquals(GetVipActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        dialog.dismiss()
        // As VIP the tool works again without a count: the tap on (2,1) fills it and (3,1).
        PixPaintSharedPreference.isVip = true
        a.click(R.id.iv_paint_region)
        v.tap(2, 1)
        assertEquals(listOf("11012", "10110", "33333"), v.grid())
    }

    @Test
    fun locateMovesTheViewToAnUnfilledCellOfTheSelectedGroup() {
        // A single red cell at (6,1) among 63 green ones, with one locate chance.
        picture("gggggggg", "ggggggrg", *Array(6) { "gggggggg" })
        PixPaintSharedPreference.paintLocationCount = 1
        val a = open().get()
        val v = a.canvas
        a.swatch(2).performClick(); idle()
        // The cell under a point 5 px right of and below the view's middle, truncated to ints.
        fun centre() = v.cellAt(v.width / 2f + 5, v.height / 2f + 5).let { Pair(it.x.toInt(), it.y.toInt()) }
        assertNotEquals(Pair(6, 1), centre())
        a.click(R.id.iv_locate_region)
        assertEquals(Pair(6, 1), centre())
        assertEquals(0, PixPaintSharedPreference.paintLocationCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_location_region_count).visibility)
        v.tap(6, 1)
        assertEquals(100, v.getGroupValue(RED))
        // With no locate chance left, the tool opens a dialog offering VIP.
        a.click(R.id.iv_locate_region)
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        assertTrue(dialog.isShowing)
        assertTrue(AppTestSupport.visibleTexts(dialog.rootView).contains(a.getString(R.string.get_vip)))
    }

    @Test
    fun aSwatchTapZoomsInAPinchZoomsAboutItsFocusAndTwoFingersPan() {
        picture(*Array(8) { "rrrrgggg" })
        val a = open().get()
        val v = a.canvas
        a.swatch(2).performClick(); idle()
        assertEquals(4f, v.zoom)
        // The cell under (110,110) before the pinch.
        val focus = v.cellAt(110f, 110f)
        // The first frame has one finger. The others place two fingers symmetrically about
        // (110,110), d px off on both axes, so the span grows in step with d.
        v.touch(*listOf(0, 72, 90, 100, 108).map { d -> // the span passes the minimum span and its slop at 90
            if (d == 0) floatArrayOf(38f, 38f) else floatArrayOf(110f - d, 110f - d, 110f + d, 110f + d) }.toTypedArray())
        // 4 × 108 / 90 = 4.8, so scaling is counted from the d = 90 frame and not from 72. The
        // cell under the focus stays put within 0.02 cell.
        assertEquals(4f * 108 / 90, v.zoom, 0.01f)
        assertEquals(focus.x, v.cellAt(110f, 110f).x, 0.02f)
        assertEquals(focus.y, v.cellAt(110f, 110f).y, 0.02f)
        // Two fingers 100 px apart on each axis move together, 10 px right and 5 px down for four
        // steps. The span stays the same, and the midpoint goes from (110,110) to (150,130).
        v.touch(*(0..5).map { i ->
            if (i == 0) floatArrayOf(60f, 60f) else floatArrayOf(60f + 10 * (i - 1), 60f + 5 * (i - 1), 160f + 10 * (i - 1), 160f + 5 * (i - 1)) }.toTypedArray())
        // The cell that was under (110,110) is now under the moved midpoint, so the pan followed
        // the fingers exactly.
        assertEquals(focus.x, v.cellAt(150f, 130f).x, 0.02f)
        assertEquals(focus.y, v.cellAt(150f, 130f).y, 0.02f)
        // Neither gesture paints a cell.
        assertEquals(listOf(0, 0), listOf(v.getGroupValue(RED), v.getGroupValue(GREEN)))
    }

    /**
     * Idling after pause lets the work posted on pause run before stop and destroy. A new activity
     * is then built on the same path.
     */
    private fun ActivityController<PaintingActivity>.reopen(): ActivityController<PaintingActivity> {
        pause(); idle()
        stop().destroy()
        return open()
    }

    /**
     * The number of entries in the JSON array stored under the picture's file name.
     */
    private fun traceSaved() = JsonParser().parse(PixPaintSharedPreference.getString2("pic.png")).asJsonArray.size()

    @Test
    fun leavingSavesTheWorkAndReopeningRestoresItAndAddsTheTime() {
        picture("rrg.", "rgg.", "bbb.")
        val c = open()
        // The first three taps complete red, which moves the selection to green. (2,0) is then a
        // right green cell, while (0,2) is blue and gets painted wrong.
        c.get().canvas.apply { tap(0, 0); tap(1, 0); tap(0, 1); tap(2, 0); tap(0, 2) } // blue painted wrong
        val again = c.reopen()
        assertTrue(WorkStorage.getInstance().loadWork("pic.png") != null)
        // Only the four right paints are in the saved trace; the wrong one is not.
        assertEquals(4, traceSaved())
        val spent = PixPaintSharedPreference.getPictureDuration("pic.png")
        assertTrue(spent > 0)
        val a = again.get()
        val v = a.canvas
        assertEquals(listOf("1120", "1000", "2000"), v.grid())
        // Red is 3 of 3, green 1 of 3 (33) and blue is 0.
        assertEquals(listOf(100, 33, 0), listOf(RED, GREEN, BLUE).map { v.getGroupValue(it) })
        assertEquals(4, v.timelapseTrace.size)
        assertTrue(a.swatch(1).shows(R.id.color_done))
        assertTrue(a.swatch(2).shows(R.id.progressBar)) // the first unfinished group
        // Back from the background the surface is created again, with the same trace and grid.
        val gridVertices = v.field("renderer").field("gridVertexCount")
        again.pause().resume(); idle()
        assertEquals(4, v.timelapseTrace.size)
        assertEquals(gridVertices, v.field("renderer").field("gridVertexCount"))
        again.pause().stop().destroy()
        // The final destroy adds the second session's time to the total.
        assertTrue(PixPaintSharedPreference.getPictureDuration("pic.png") > spent)
    }

    @Test
    fun doneSavesTheWorkAndTraceAndOpensTheShareScreen() {
        picture("rrg.", "rgg.", "bbb.")
        val a = open().get()
        a.canvas.tap(0, 0)
        a.click(R.id.color_done)
        assertTrue(WorkStorage.getInstance().files.any { it.name == "pic.png" })
        assertEquals(1, traceSaved())
        val share = shadowOf(a).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, share.intent.component!!.className)
        assertEquals(ShareActivity.requestCode, share.requestCode)
        // The two extras' values are exactly the picture's file name and its path.
        assertEquals(setOf("pic.png", path), share.intent.extras!!.keySet().map { share.intent.extras!!.getString(it) }.toSet())
    }

    @Test
    fun theToolsPanelAndTheMusicChoiceAreKept() {
        picture("rg")
        var c = open()
        fun shows(id: Int) = c.get().window.decorView.shows(id)
        fun soundIcon() = shadowOf(c.get().findViewById<ImageView>(R.id.iv_paint_sound).drawable).createdFromResId
        assertTrue(shows(R.id.rl_tool))
        // Hiding the tool panel is remembered: after reopening, rl_tool is hidden and rl_show_tool
        // is shown.
        c.get().click(R.id.iv_hide_tool)
        c = c.reopen()
        assertTrue(!shows(R.id.rl_tool) && shows(R.id.rl_show_tool))
        // The show button is driven by a raw ACTION_UP event at (5,5).
        c.get().findViewById<View>(R.id.iv_show_tool).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue(shows(R.id.rl_tool))
        assertEquals(R.drawable.ic_paint_tool_sound_off, soundIcon())
        c.get().click(R.id.iv_paint_sound)
        var dialog = c.get().soundDialog!!.findViewById<View>(android.R.id.content)
        // Turning sound on checks the peaceful choice. Choosing rock then moves the single check
        // to rock.
        dialog.findViewById<SwitchCompat>(R.id.switch_sound).isChecked = true
        assertTrue(dialog.shows(R.id.iv_peaceful_check))
        dialog.findViewById<View>(R.id.rl_rock).performClick()
        assertEquals(listOf(false, false, true), listOf(R.id.iv_peaceful_check, R.id.iv_nature_check, R.id.iv_rock_check).map { dialog.shows(it) })
        c = c.reopen()
        assertTrue(shows(R.id.rl_tool))
        // After reopening, the on icon and the rock choice are both kept.
        assertEquals(R.drawable.ic_paint_tool_sound_on, soundIcon())
        c.get().click(R.id.iv_paint_sound)
        dialog = c.get().soundDialog!!.findViewById<View>(android.R.id.content)
        assertTrue(dialog.shows(R.id.iv_rock_check))
        // Switching sound off is stored too, so the next opening shows the off icon.
        dialog.findViewById<SwitchCompat>(R.id.switch_sound).isChecked = false
        assertEquals("", PixPaintSharedPreference.backgroundSound)
        c = c.reopen()
        assertEquals(R.drawable.ic_paint_tool_sound_off, soundIcon())
    }

    @Test
    fun aFastDragFillsTheCellsItSkippedAlongARowOrAColumn() {
        picture(*Array(8) { "rrrrrrrr" })
        val v = open().get().canvas
        fun drag(vararg cells: Int, nudge: (FloatArray) -> FloatArray) {
            // Each pair of numbers is a cell, aimed at the middle of its visible part. A nudged
            // point before the first cell and after the last keeps the landing and the lift off
            // the listed centres.
            val points = cells.toList().chunked(2).map { v.at(it[0], it[1]) }
            v.touch(nudge(points[0]), *points.toTypedArray(), nudge(points.last()))
        }
        // Row 1 is touched only at columns 0, 2, 4 and 6. The full row expected below shows cells
        // 1, 3 and 5 filled in; cell 7 comes from the second drag.
        drag(0, 1, 2, 1, 4, 1, 6, 1) { floatArrayOf(it[0] - 12, it[1] - 12) } // left to right, every other cell
        // Column 7 is touched at rows 6, 4, 2 and 0, so rows 5, 3 and 1 are filled between them
        // and row 7 stays blank.
        drag(7, 6, 7, 4, 7, 2, 7, 0) { floatArrayOf(it[0] + 12, it[1] + 12) } // upwards
        val grid = v.grid()
        assertEquals(listOf("00000001", "11111111", "00000001"), grid.take(3))
        assertEquals("11111110", grid.map { it[7] }.joinToString(""))
    }

    @Test
    fun aMissingPictureClosesTheScreen() {
        // No file exists at this path, and the activity finishes during setup.
        val a = Robolectric.buildActivity(PaintingActivity::class.java, Intent().putExtra("picUrl", "/nowhere/pic.png")).setup().get()
        assertTrue(a.isFinishing)
    }
}
