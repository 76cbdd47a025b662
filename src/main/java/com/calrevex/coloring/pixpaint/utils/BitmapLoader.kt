package com.calrevex.coloring.pixpaint.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

/**
 * Bitmaps of the painting view, each the size of its source.
 */
object BitmapLoader {

  /**
   * What the picture shows before it is painted: the picture in grey.
   */
  @JvmStatic
  fun prepareFill(source: Bitmap): Bitmap {
    return Utils.toGreyscale(source)
  }

  /**
   * The base of an exported work: every cell of the picture in light grey, the rest transparent.
   */
  @JvmStatic
  fun prepareOutline(source: Bitmap): Bitmap {
    val width = source.width
    val height = source.height
    val pixels = IntArray(width * height)
    source.getPixels(pixels, 0, width, 0, 0, width, height)
    for (i in pixels.indices) {
      pixels[i] = if (Color.alpha(pixels[i]) == 0) Color.TRANSPARENT else OUTLINE_GREY
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
  }

  @JvmStatic
  fun loadResource(context: Context, id: Int): Bitmap {
    return BitmapFactory.decodeResource(context.resources, id)
  }

  private val OUTLINE_GREY = Color.rgb(0xEE, 0xEE, 0xEE)
}
