/*
 * Stateless helpers used independently of one another: a hex MD5 digest of text, a greyscale copy
 * of a bitmap, a same-local-day check for a millisecond time, the current time, and whether a
 * package is installed.
 */
package com.calrevex.coloring.pixpaint.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import java.security.MessageDigest
import java.util.Calendar

object Utils {

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    fun md5(text: String): String {
        // Each byte gives exactly two hex digits, so the result is always 32 characters long.
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
    }

    /**
     * A copy in grey (luminance), keeping each pixel's alpha.
     */
    fun toGreyscale(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val c = pixels[i]
            // The weights sum to 1000, so white stays 255; integer division truncates, e.g. pure
            // red 255 gives 76245 / 1000 = 76.
            val grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            pixels[i] = Color.argb(Color.alpha(c), grey, grey, grey)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Whether the time in milliseconds falls on the current local day.
     */
    fun isToday(time: Long): Boolean {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance()
        then.timeInMillis = time
        // Both the year and the day of year are compared, because a day of year repeats every
        // year.
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    }

    fun getTime(): Long {
        return System.currentTimeMillis()
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Only whether this throws matters; the returned info is not used.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
