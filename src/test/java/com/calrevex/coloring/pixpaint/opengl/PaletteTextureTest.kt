/*
 * Checks two ways PaletteTexture reads a bitmap. In the first, each cell becomes the index of its
 * colour in a palette built in order of first appearance. In the second, painting progress is
 * stored as per-pixel values that must survive PNG encoding and decoding. The rows() helper reads
 * any texture back row by row through getRegionValue.
 */
package com.calrevex.coloring.pixpaint.opengl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaletteTextureTest {

    private fun PaletteTexture.rows() =
        (0 until height).map { y -> (0 until width).map { x -> getRegionValue(x, y) } }

    @Test
    fun groupsCellsByColourInOrderOfFirstAppearance() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        // Row-major 3x2: BLUE 0 RED / RED BLUE BLUE. Index 0 is the transparent 0, BLUE is met
        // first and gets 1, and RED gets 2. That gives rows 1 0 2 / 2 1 1, and counts of 3 and 2
        // that leave 0 out.
        bitmap.setPixels(intArrayOf(Color.BLUE, 0, Color.RED, Color.RED, Color.BLUE, Color.BLUE), 0, 3, 0, 0, 3, 2)
        val texture = PaletteTexture.createPaletteTexture(bitmap)
        assertEquals(listOf(listOf(1, 0, 2), listOf(2, 1, 1)), texture.rows())
        assertEquals(listOf(0, Color.BLUE, Color.RED), texture.colors.toList())
        assertEquals(mapOf(Color.BLUE to 3, Color.RED to 2), texture.colorCounts)
        // Coordinates outside the 3x2 grid read as 0 instead of failing.
        assertEquals(listOf(0, 0, 0, 0), listOf(texture.getRegionValue(-1, 0), texture.getRegionValue(3, 0),
            texture.getRegionValue(0, -1), texture.getRegionValue(0, 2)))
    }

    @Test
    fun theProgressBitmapSurvivesAPngRoundTrip() {
        val texture = PaletteTexture.createTexture(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), false, false)
        texture.paintPixel(0, 0, 1)
        texture.paintPixel(2, 0, 300) // above one byte
        texture.paintPixel(1, 1, 7)
        texture.paintPixel(1, 1, 0) // cleared again
        val png = ByteArrayOutputStream().also { texture.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val read = PaletteTexture.createTexture(BitmapFactory.decodeByteArray(png, 0, png.size), false, true)
        assertEquals(listOf(listOf(1, 0, 300), listOf(0, 0, 0)), read.rows())
    }
}
