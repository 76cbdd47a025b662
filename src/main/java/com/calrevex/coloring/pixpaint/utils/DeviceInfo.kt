/*
 * Gathers app and device details and opens an email chooser prefilled with them so users can send
 * feedback. shareFeedback calls the version, density, screen-size, resolution and locale helpers
 * and formats their results into the message body, taking the recipient and subject from string
 * resources. Helpers that accept a nullable context return "", 0 or "Unknown" when it is null or
 * the value is unrecognised. getScreenResolution needs an Activity context.
 */
package com.calrevex.coloring.pixpaint.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import com.calrevex.coloring.pixpaint.R
import java.util.Locale

object DeviceInfo {

  fun shareFeedback(context: Context) {
    val shareIntent = Intent(android.content.Intent.ACTION_SEND)
    shareIntent.type = "plain/text"
    val email = context.getString(R.string.contact_developer_email)
    // The subject resource is a format string filled with name and code joined by a dot, e.g.
    // versionName 1.2 and versionCode 45 give "1.2.45".
    val subject = String.format(
      context.getString(R.string.support_email_subject),
      "${getVersionName(context)}.${getVersionCode(context)}"
    )
    // Starts empty so that if any helper below throws, the email still opens with only the address
    // and subject.
    var emailMessage = ""
    try {
      val densityString = getScreenDensity(context)
      val screenSize = getScreenLayoutSize(context)
      // The Activity cast inside throws for other contexts; the catch below then leaves the body
      // empty.
      val screenResolution = getScreenResolution(context)
      val locale = getLocaleTag()
      // Locale.US keeps the formatting the same whatever the user's language; the leading blank
      // lines leave room for the user's own text above the details.
      emailMessage = String.format(
        Locale.US,
        "\n\n\n\nOS Name: Android OS\nApp Version: %s\nOS Version: %s\nDevice Brand: %s\nScreen Density: %s\nScreen Size: %s\nDevice Resolution: %s\nLanguage: %s",
        getVersionName(context) + "." + getVersionCode(context),
        Build.VERSION.RELEASE,
        Build.BRAND + " " + Build.MODEL,
        densityString.toLowerCase(),
        screenSize.toLowerCase(),
        screenResolution,
        locale
      )
    } catch (e: Exception) {
      com.orhanobut.logger.Logger.d("e: " + e.localizedMessage)
    }

    shareIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email));
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    shareIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
    // NEW_TASK lets the chooser start even when the context is not an Activity.
    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // Launch failures are only logged, so the caller gets no signal that nothing opened.
    try {
      context.startActivity(
        Intent.createChooser(
          shareIntent,
          context.getString(R.string.hint_action_email)
        )
      )
    } catch (e: Exception) {
      com.orhanobut.logger.Logger.d("e: " + e.localizedMessage)
    }

  }

  /**
   * Returns "" when the context is null or the package lookup fails.
   */
  fun getVersionName(context: Context?): String {
    if(context == null) return ""
    try {
      return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
      com.orhanobut.logger.Logger.d("e: " + e.localizedMessage)
    }
    return ""
  }

  /**
   * Returns 0 when the context is null or the package lookup fails.
   */
  fun getVersionCode(context: Context?): Int {
    if(context == null) return 0
    try {
      return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
      com.orhanobut.logger.Logger.d("e: " + e.localizedMessage)
    }
    return 0
  }

  /**
   * Only exact matches of the five named buckets get a label; any other densityDpi yields
   * "Unknown".
   */
  fun getScreenDensity(context: Context?): String {
    if(context == null) return "Unknown"
    var densityString = "Unknown"
    val density = context.resources.displayMetrics.densityDpi

    when (density) {
      DisplayMetrics.DENSITY_MEDIUM -> densityString = "MDPI"
      DisplayMetrics.DENSITY_HIGH -> densityString = "HDPI"
      DisplayMetrics.DENSITY_XHIGH -> densityString = "XHDPI"
      DisplayMetrics.DENSITY_XXHIGH -> densityString = "XXHDPI"
      DisplayMetrics.DENSITY_XXXHIGH -> densityString = "XXXHDPI"
    }
    return densityString
  }

  fun getScreenLayoutSize(context: Context?): String {
    if(context == null) return "Unknown"
    var screenSize = "Unknown"
    val largeBit = Configuration.SCREENLAYOUT_SIZE_LARGE
    val mediumBit = Configuration.SCREENLAYOUT_SIZE_NORMAL
    val smallBit = Configuration.SCREENLAYOUT_SIZE_SMALL

    val configuration = context.resources.configuration

    // The mask keeps only the size field of screenLayout; XLARGE or an undefined size fall through
    // to "Unknown".
    val size = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    when (size) {
      largeBit -> screenSize = "Large screen"
      mediumBit -> screenSize = "Normal screen"
      smallBit -> screenSize = "Small screen"
    }
    return screenSize
  }

  /**
   * Width 1080 and height 1920 give "1080*1920".
   */
  fun getScreenResolution(context: Context): String {
    val displayMetrics = DisplayMetrics()
    (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
    val width = displayMetrics.widthPixels
    val height = displayMetrics.heightPixels
    return String.format("%d*%d", width, height)
  }

  /**
   * Joins language and country, e.g. "en-US"; an empty country gives "en-".
   */
  fun getLocaleTag(): String {
    val country = Locale.getDefault().country
    val language = Locale.getDefault().language
    return String.format("%s-%s", language, country)
  }
}
