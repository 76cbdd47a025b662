/*
 * Holds the app config in memory, backed by a JSON copy in shared preferences, with a bundled raw
 * resource as the last fallback. getConfig returns the cached object, or loads it on first use,
 * preferring the stored JSON over the bundled file. Every successful parse, and every config
 * fetched by ConfigRepository, passes through setCachedConfig, which writes preferences before
 * updating the memory cache.
 */
package com.calrevex.coloring.pixpaint.data

import com.crashlytics.android.Crashlytics
import com.elbissnip.libutilcode.ResourceUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calrevex.coloring.pixpaint.PixPaintApplication
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.getAppConfig2
import com.calrevex.coloring.pixpaint.model.DataAppConfig
import com.calrevex.coloring.pixpaint.setAppConfig
import io.reactivex.Observable

object AppConfigManager {

    private var cachedConfig: DataAppConfig? = null

    fun getCachedConfig(): DataAppConfig? {
        return cachedConfig
    }

    /**
     * If serialising or storing throws, the exception is swallowed and the in-memory value is left
     * as it was, so memory never holds a config that the write step rejected.
     */
    fun setCachedConfig(config: DataAppConfig?) {
        try {
            val json = Gson().toJson(config)
            PixPaintSharedPreference.setAppConfig(json)
            cachedConfig = config
        } catch (e: Exception) {
        }
    }

    private fun loadConfig(): DataAppConfig {
        val configContent =
            PixPaintSharedPreference.getAppConfig2()
        if (!configContent.isNullOrEmpty()) {
            parseConfig(configContent)
        }
        // Nothing stored, or a stored config that does not parse: the bundled one.
        if (cachedConfig == null) {
            parseConfig(ResourceUtils.readRawResource(PixPaintApplication.appContext, R.raw.default_config))
        }
        // Throws if neither the stored JSON nor the bundled JSON produced a config.
        return cachedConfig!!
    }

    private fun parseConfig(json: String?) {
        val gson = Gson()
        try {
            // A parse exception is logged and leaves the cache untouched, which is what lets
            // loadConfig fall through to the bundled file.
            val config = gson.fromJson<DataAppConfig?>(json, AppConfigTypeToken().type)
            setCachedConfig(config)
        } catch (e: Exception) {
            Crashlytics.log(e.message)
        }
    }

    fun getConfig(): DataAppConfig {
        return cachedConfig ?: loadConfig()
    }

    fun fetchRemoteConfig(): Observable<Boolean> {
        return ConfigRepository.fetchAppConfig()
    }

    class AppConfigTypeToken : TypeToken<DataAppConfig>()
}
