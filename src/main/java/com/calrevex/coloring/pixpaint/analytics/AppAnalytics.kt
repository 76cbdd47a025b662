/*
 * Sends each named app event to up to three analytics SDKs: the Facebook app events logger,
 * Crashlytics Answers and Firebase Analytics. initialize has to run first, because until then all
 * three loggers are null and every log call quietly does nothing. Public methods with no
 * parameters go through logEvent. Methods that carry parameters build a string map and go through
 * logCustomEvent, which fills a Bundle and an Answers CustomEvent from that one map. Exceptions
 * from any SDK are caught and written to the debug log, so they never reach the caller.
 */
package com.calrevex.coloring.pixpaint.analytics

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.logger.Logger

object AppAnalytics {

    private var appContext: Context? = null

    private var appEventsLogger: AppEventsLogger? = null

    private var answers: Answers? = null

    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Only the Facebook name always carries this prefix; Firebase gets it in logCustomEvent but
     * not in logEvent, and Answers never gets it. For example, logFinishOneColor reaches Facebook
     * as "pp_FinishOneColor" and both other SDKs as "FinishOneColor".
     */
    private const val eventPrefix = "pp_"

    /**
     * A second call replaces all three loggers; calls made before the first one are lost rather
     * than queued.
     */
    fun initialize(context: Context) {
        this.appContext = context
        appEventsLogger = AppEventsLogger.newLogger(context)
        answers = Answers.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logFacebookImpression() {
        logEvent("FacebookImpression")
    }

    fun logStartFacebookLoaded() {
        logEvent("startFacebookLoaded")
    }

    fun logFacebookLoaded() {
        logEvent("FacebookLoaded")
    }

    fun logFacebookLoadFailed(reason: String) {
        val map = HashMap<String, String>()
        map["reason"] = reason
        logCustomEvent("facebookLoadFailed", map)
    }

    fun logStartWatchVideo(reason: String, type: String) {
        val map = HashMap<String, String>()
        map["reason"] = reason
        map["type"] = type
        logCustomEvent("StartWatchVideo", map)
    }

    fun logFinishWatchVideo(type: String) {
        val map = HashMap<String, String>()
        map["type"] = type
        logCustomEvent("FinishWatchVideo", map)
    }

    fun logWatchVideoError(reason: String) {
        val map = HashMap<String, String>()
        map["reason"] = reason
        logCustomEvent("watchVideoError", map)
    }

    fun logFinishOneColor() {
        logEvent("FinishOneColor")
    }

    fun logFinishOnePicture() {
        logEvent("FinishOnePicture")
    }

    fun logClickOnePicture(type: String) {
        val map = HashMap<String, String>()
        map["type"] = type
        logCustomEvent("ClickOnePicture", map)
    }

    fun logFinishPictureTime(time: Long) {
        val map = HashMap<String, String>()
        map["time"] = time.toString()
        logCustomEvent("FinishPictureTime", map)
    }

    fun logShare(where: String) {
        val map = HashMap<String, String>()
        map["where"] = where
        logCustomEvent("Share", map)
    }

    fun logToggleToolBar(event: String) {
        val map = HashMap<String, String>()
        map["event"] = event
        logCustomEvent("ToggleToolBar", map)
    }

    fun logUseColorBucket() {
        logEvent("UseColorBucket")
    }

    fun logUseMusic(type: String) {
        val map = HashMap<String, String>()
        map["type"] = type
        logCustomEvent("UseMusic", map)
    }

    /**
     * The SDKs are called in order, Facebook, Answers and then Firebase, inside one try, so an
     * exception from an earlier SDK skips the later ones for that event.
     */
    private fun logEvent(event: String) {
        try {
            val fullEvent = eventPrefix + event
            appEventsLogger?.logEvent(fullEvent)
            answers?.logCustom(CustomEvent(event))
            firebaseAnalytics?.logEvent(event, null)
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    /**
     * Empty values are left out of both the bundle and the Answers event, so logShare("") sends a
     * Share event with no "where" key at all.
     */
    private fun logCustomEvent(event: String, keyValues: Map<String, String>) {
        try {
            val prefixedEvent = eventPrefix + event
            val paramsBundle = Bundle()
            val answersEvent = CustomEvent(event)
            for ((key, value) in keyValues) {
                if (!TextUtils.isEmpty(value)) {
                    paramsBundle.putString(key, value)
                    var answersValue = value
                    // Only the Answers value is cut, and only above 100 characters: a
                    // 101-character value keeps its first 99, while a value of exactly 100 is sent
                    // whole. The bundle always keeps the full value.
                    if (value.length > 100) {
                        answersValue = value.substring(0, 99)
                    }
                    answersEvent.putCustomAttribute(key, answersValue)
                }
            }
            // Firebase and Facebook get the same prefixed name and bundle; Answers gets the bare
            // name with its own, possibly shortened, attributes.
            firebaseAnalytics?.logEvent(prefixedEvent, paramsBundle)
            appEventsLogger?.logEvent(prefixedEvent, paramsBundle)
            answers?.logCustom(answersEvent)
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }
}
