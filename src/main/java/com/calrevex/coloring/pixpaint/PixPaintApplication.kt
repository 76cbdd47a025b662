package com.calrevex.coloring.pixpaint

import android.app.Application
import android.content.Context
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics
import com.calrevex.coloring.pixpaint.data.ConfigRepository
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

/**
 * The manifest's application. appContext is a static field for the Java callers.
 */
class PixPaintApplication : Application() {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        Logger.addLogAdapter(AndroidLogAdapter())
        WorkStorage.init(this)
        WorkStorage.getInstance().refreshWorks()
        AppAnalytics.initialize(this)
        // Kept from the first start: PictureCategoryFragment counts pictures added a day later as new.
        if (PixPaintSharedPreference.installedTime == 0L) {
            PixPaintSharedPreference.installedTime = System.currentTimeMillis()
        }
        // Stores the served pictures list under "picturesConfig", which the open grids listen for.
        ConfigRepository.checkPixConfigUpdate().subscribe({}, { e -> Logger.d(e.localizedMessage) })
    }
}
