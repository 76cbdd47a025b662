/*
 * Shares a video file with other apps through a FileProvider content URI. shareVideo builds a send
 * intent, optionally bound to one package, grants URI access to matching activities and opens a
 * chooser. It returns true once the chooser is launched and false on a null activity or any
 * exception.
 */
package com.calrevex.coloring.pixpaint.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.content.FileProvider
import com.crashlytics.android.Crashlytics
import java.io.File

object ShareUtils {

  /**
   * When this sentinel is passed as packageName, no target package is set, so the chooser lists
   * every app that accepts the intent.
   */
  val anyPackage = "more"

  fun shareVideo(
    activity: Activity?, text: String, videoFile: File, packageName: String, from: String
  ): Boolean {
    if(activity == null) return false
    try {

      // getUriForFile throws if the file lies outside the provider's configured paths; the catch
      // then returns false.
      val contentUri = FileProvider.getUriForFile(
        activity,
        "com.pinssible.pixpaint.fileprovider",
        videoFile
      )

      val shareIntent = Intent(Intent.ACTION_SEND)
      shareIntent.type = "video/*"
      if (packageName != anyPackage) {
        shareIntent.setPackage(packageName)
      }
      shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
      shareIntent.putExtra(Intent.EXTRA_TEXT, text)

      // Grants read and write access to each activity that resolves the intent, so receivers can
      // open the content URI.
      grantUriPermissions(contentUri, shareIntent, activity)

      // The chooser is started for a result with request code 1.
      activity.startActivityForResult(Intent.createChooser(shareIntent, "share to"), 1)
      return true
    } catch (e: Exception) {
      Crashlytics.log(e.message)
    }
    return false
  }

  fun grantUriPermissions(
    contentUri: Uri,
    intent: Intent,
    activity: Activity?
  ) {
    val packageManager = activity?.packageManager
    val list =
        if(activity != null && packageManager != null) packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) else null
    list?.forEach {
      val packageName = it.activityInfo.packageName
      activity?.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      activity?.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
  }
}
