/*
 * Shows the splash screen, fetches the remote config, saves its ad interval bounds, then sets up
 * in-app purchases and the ad SDKs before opening MainActivity. Two flags, vungleReady and
 * timerElapsed, are shared by the handler timers and the Vungle init callbacks. Whichever of "one
 * second passed" and "Vungle finished" happens second opens the main screen. A three-second timer
 * opens it anyway. onDestroy clears any pending timers.
 */
package com.calrevex.coloring.pixpaint.ui

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.MobileAds
import com.orhanobut.logger.Logger
import com.fennozo.iaphelper.IapHelper
import com.calrevex.coloring.pixpaint.PixPaintApplication
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.model.VideoType
import com.calrevex.coloring.pixpaint.setMaxAdInterval
import com.calrevex.coloring.pixpaint.setMinAdInterval
import com.calrevex.coloring.pixpaint.setVip
import com.calrevex.coloring.pixpaint.video.VideoAds
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class SplashActivity : AppCompatActivity(), IUnityAdsListener {
    private val handler = Handler()
    /**
     * Set by the Vungle callbacks on success or error; read by the one-second timer.
     */
    private var vungleReady = false
    /**
     * Set by the one-second timer; read by the Vungle callbacks, so the later of the two events
     * does the navigation.
     */
    private var timerElapsed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // initAds runs on both success and error, so purchases and ads still start when the fetch
        // fails, using whatever getCachedConfig returns.
        AppConfigManager.fetchRemoteConfig().subscribe(Consumer { result ->
            if (AppConfigManager.getCachedConfig() != null) {
                // Falls back to 15 and 200 when video_config or the field is null; nothing is
                // stored when no config is cached.
                PixPaintSharedPreference.setMinAdInterval(AppConfigManager.getCachedConfig()!!.video_config?.min_ad_interval
                        ?: 15)
                PixPaintSharedPreference.setMaxAdInterval(AppConfigManager.getCachedConfig()!!.video_config?.max_ad_interval
                        ?: 200)
            }
            initAds()
        }, Consumer { error ->
            initAds()
        })
        // Leave after one second if Vungle is already ready, otherwise after three seconds at the latest
        handler.postDelayed(Runnable {
            timerElapsed = true
            if (vungleReady) {
                finish()
                MainActivity.start(this)
            }
        }, 1000)
        // Runs whatever the Vungle state, so a Vungle init that never calls back cannot keep the
        // user on the splash screen.
        handler.postDelayed(Runnable {
            finish()
            MainActivity.start(this)
        }, 3000)
    }

    private fun initAds() {
        // The helper is initialised before the subscription query. Any owned subscription marks
        // the user as VIP, and an empty list clears it; the result is handled on the main thread.
        IapHelper.One.initWithActivity(this, AppConfigManager.getCachedConfig()?.iap_config?.publicKey)
        IapHelper.One.getOwnedSubscripTion().observeOn(
                AndroidSchedulers.mainThread()).subscribe(Consumer<List<String>> { list ->
            PixPaintSharedPreference.setVip(list.isNotEmpty())
        })
        // Without a video config, only the purchase setup happens. vungleReady then stays false,
        // so only the three-second timer leaves the screen.
        AppConfigManager.getCachedConfig()?.video_config ?: return
        VideoAds.setupAds()
        MobileAds.initialize(this, AppConfigManager.getCachedConfig()!!.video_config!!.admobId)
        AppLovinSdk.initializeSdk(this)
        UnityAds.initialize(this, AppConfigManager.getCachedConfig()!!.video_config!!.unityId, this)

        // Gathers Vungle placement ids from both lists without duplicates, keeping first-seen
        // order. For example, video [A vungle, B admob] and rewarded [A vungle, C vungle] give [A,
        // C].
        val placementIds = ArrayList<String>()
        for (placementInfo in AppConfigManager.getCachedConfig()!!.video_config!!.videoPlacementIds) {
            if (TextUtils.equals(placementInfo.type, VideoType.VUNGLE.value) && !placementIds.contains(placementInfo.pid)) {
                placementIds.add(placementInfo.pid)
            }
        }

        for (placementInfo in AppConfigManager.getCachedConfig()!!.video_config!!.rewardedVideoPlacementIds) {
            if (TextUtils.equals(placementInfo.type, VideoType.VUNGLE.value) && !placementIds.contains(placementInfo.pid)) {
                placementIds.add(placementInfo.pid)
            }
        }
        val appId = AppConfigManager.getCachedConfig()!!.video_config!!.vungleId
        Logger.d("Vungle placementIds: $placementIds")
        // Uses the application context rather than this activity.
        Vungle.init(placementIds, appId, PixPaintApplication.appContext, object : InitCallback {
            override fun onSuccess() {
                Logger.d("Vungle onSuccess")
                vungleReady = true
                // The isFinishing check skips the launch when the activity is already leaving.
                if (timerElapsed && !isFinishing) {
                    finish()
                    MainActivity.start(this@SplashActivity)
                }
            }

            override fun onError(throwable: Throwable?) {
                Logger.d("Vungle onError: ${throwable?.localizedMessage}")
                // An error counts as ready, so a failed init releases the splash after one second
                // instead of waiting for the fallback.
                vungleReady = true
                if (timerElapsed && !isFinishing) {
                    finish()
                    MainActivity.start(this@SplashActivity)
                }
            }

            override fun onAutoCacheAdAvailable(placementId: String) {
                Logger.d("Vungle onAutoCacheAdAvailable：$placementId")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        IapHelper.One.onDestroy(this)
        // Drops both delayed runnables so they cannot start MainActivity after this activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Unity ad events are not acted on here; this activity is passed as the listener to
     * UnityAds.initialize.
     */
    override fun onUnityAdsReady(placementId: String?) {

    }

    override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
    }

    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {

    }

    override fun onUnityAdsStart(placementId: String?) {

    }
}
