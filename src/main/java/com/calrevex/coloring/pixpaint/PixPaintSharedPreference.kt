/*
 * Gives the app's settings and counters as delegated properties of one singleton, each bound to a
 * key in the "pixpaint" file. That file is opened through PixPaintApplication.appContext, so the
 * application's onCreate must have set it before the first read or write. Per-picture and per-item
 * values use keys built from a prefix and a name, read and written with the getBoolean2, getLong2,
 * putBoolean2 and putLong2 helpers. The top-level extensions add more properties on the same file,
 * and plain get and set functions over the members.
 */
package com.calrevex.coloring.pixpaint

import android.content.Context
import android.content.SharedPreferences
import com.calrevex.coloring.pixpaint.utils.LongPref
import com.calrevex.coloring.pixpaint.utils.ObservableBooleanPreference
import com.calrevex.coloring.pixpaint.utils.ObservableIntPreference
import com.calrevex.coloring.pixpaint.utils.PreferenceStore
import com.calrevex.coloring.pixpaint.utils.StringPref
import java.util.WeakHashMap

/**
 * The app's settings and counters, in one preferences file.
 */
object PixPaintSharedPreference : PreferenceStore {

    // Read through the current application context, so a new application gets its own file.
    override val preference: SharedPreferences
        get() = PixPaintApplication.appContext.getSharedPreferences("pixpaint", Context.MODE_PRIVATE)

    // The put methods reuse one editor per preferences file.
    private val editors = WeakHashMap<SharedPreferences, SharedPreferences.Editor>()

    /**
     * Keyed by the SharedPreferences instance that preference returns now, so one editor is reused
     * while getSharedPreferences hands back the same object. The weak key lets the entry go once
     * that object is no longer referenced.
     */
    override val editor: SharedPreferences.Editor
        get() = editors.getOrPut(preference) { preference.edit() }

    val preferences: SharedPreferences
        get() = preference

    var isVip by ObservableBooleanPreference("isVip", false)
    /**
     * Defaults 15 and 200, the range the ad interval setters below fill in seconds.
     */
    var minAdInterval by ObservableIntPreference("minAdInterval", 15)
    var maxAdInterval by ObservableIntPreference("maxAdInterval", 200)
    /**
     * Wall-clock milliseconds, set by updateLastShowAdTime; 0 means no ad shown yet.
     */
    var lastShowAdTime by LongPref("lastShowAdTime", 0L)
    /**
     * 0 means unset; PixPaintApplication stores the first start's time here only while it is still
     * 0.
     */
    var installedTime by LongPref("installedTime", 0L)
    var shareTime by LongPref("shareTime", 0L)
    var socialShareCountPerDay by ObservableIntPreference("socialShareCountPerDay", 0)
    /**
     * JSON text, or "" until a config has been stored.
     */
    var appConfig by StringPref("appConfig", "")
    var picturesConfig by StringPref("picturesConfig", "")

    /**
     * A null id reads the key "unlocked_null". addUnlockedItem never writes a null id, so such an
     * item reads as locked.
     */
    fun isUnlocked(metaId: String?): Boolean = getBoolean2("unlocked_$metaId", false)

    fun addUnlockedItem(metaId: String?) {
        if (metaId != null) putBoolean2("unlocked_$metaId", true)
    }

    fun getPictureDuration(name: String): Long = getLong2("duration_$name", 0L)

    fun addPictureDuration(name: String, duration: Long) {
        // Read, add, write: with 1200 stored, adding 300 stores 1500. A name never seen starts
        // from the 0 default.
        putLong2("duration_$name", getPictureDuration(name) + duration)
    }

    fun resetPictureDuration(name: String) {
        // Writes 0 instead of removing the key; getPictureDuration returns 0 in both cases.
        putLong2("duration_$name", 0L)
    }

    fun decrementPaintRegionCount() {
        // Clamped at 0: 3 becomes 2, and 0 stays 0 however often this is called.
        paintRegionCount = Math.max(paintRegionCount - 1, 0)
    }

    fun decrementPaintLocationCount() {
        paintLocationCount = Math.max(paintLocationCount - 1, 0)
    }

    fun updateLastShowAdTime() {
        lastShowAdTime = System.currentTimeMillis()
    }
}

/**
 * Extension properties whose delegates read and write the same file through the receiver, just
 * like the members.
 */
var PixPaintSharedPreference.paintRegionCount by ObservableIntPreference("paintRegionCount", 0)
var PixPaintSharedPreference.paintLocationCount by ObservableIntPreference("paintLocationCount", 0)
/**
 * Defaults to true, so the tool shows until it is turned off.
 */
var PixPaintSharedPreference.showTool by ObservableBooleanPreference("showTool", true)
// "" is off; otherwise the key of the chosen sound.
var PixPaintSharedPreference.backgroundSound by StringPref("backgroundSound", "")

val PixPaintSharedPreference.isVip2: Boolean
    get() = isVip

fun PixPaintSharedPreference.setVip(vip: Boolean) {
    isVip = vip
}

fun PixPaintSharedPreference.setMinAdInterval(seconds: Int) {
    minAdInterval = seconds
}

fun PixPaintSharedPreference.setMaxAdInterval(seconds: Int) {
    maxAdInterval = seconds
}

fun PixPaintSharedPreference.getAppConfig2(): String = appConfig

fun PixPaintSharedPreference.setAppConfig(json: String) {
    appConfig = json
}

fun PixPaintSharedPreference.getPicturesConfig2(): String = picturesConfig

fun PixPaintSharedPreference.setPicturesConfig(json: String) {
    picturesConfig = json
}

// The JVM names keep clear of the setters of paintRegionCount and paintLocationCount.
@JvmName("putPaintRegionCount")
fun PixPaintSharedPreference.setPaintRegionCount(count: Int) {
    // Writes through the extension property, so the value goes to the same "paintRegionCount" key
    // that decrementPaintRegionCount clamps.
    paintRegionCount = count
}

@JvmName("putPaintLocationCount")
fun PixPaintSharedPreference.setPaintLocationCount(count: Int) {
    paintLocationCount = count
}

fun PixPaintSharedPreference.getInstalledTime2(): Long = installedTime

fun PixPaintSharedPreference.getShareTime2(): Long = shareTime

fun PixPaintSharedPreference.setShareTime(time: Long) {
    shareTime = time
}

fun PixPaintSharedPreference.getSocialShareCountPerDay2(): Int = socialShareCountPerDay

fun PixPaintSharedPreference.setSocialShareCountPerDay(count: Int) {
    socialShareCountPerDay = count
}
