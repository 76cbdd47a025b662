package com.calrevex.coloring.pixpaint.video

import android.content.Context
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.getInstalledTime2
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.model.PlaceVideoConfig
import com.calrevex.coloring.pixpaint.model.VideoPlacementId
import com.calrevex.coloring.pixpaint.model.VideoType
import java.util.Random

/**
 * The ad objects built from video_config: placementAds from videoPlacementIds (placement ads and
 * hasReadyAd(false)), rewardedAds from rewardedVideoPlacementIds (showAd(true, ...)). Every ad
 * object reports to one relay, which forwards to the callback of the latest showAd call.
 */
object VideoAds {
    private var placementAds: List<RewardedAd> = emptyList()
    private var rewardedAds: List<RewardedAd> = emptyList()
    private var callback: AdCallback? = null
    // How often each place has asked for an ad in this run; the timing entry's begin is compared with it.
    private val placeCounts = HashMap<String, Int>()
    private val random = Random()

    private val relay = object : AdCallback {
        override fun onRewarded(tag: String) {
            callback?.onRewarded(tag)
        }

        override fun onCompleted() {
            callback?.onCompleted()
        }

        override fun onShowFailed() {
            callback?.onShowFailed()
        }

        override fun onClosed() {
            callback?.onClosed()
        }

        override fun onLoadFailed() {
            callback?.onLoadFailed()
        }
    }

    fun setupAds() {
        val videoConfig = AppConfigManager.getCachedConfig()?.video_config ?: return
        placementAds = buildAds(videoConfig.videoPlacementIds)
        rewardedAds = buildAds(videoConfig.rewardedVideoPlacementIds)
    }

    // In config order: the facebook ids, and the admob ids, go into one MultiIdAd per type with
    // their limits; every applovin, vungle and unity id gets its own SingleIdAd.
    private fun buildAds(ids: List<VideoPlacementId>): List<RewardedAd> {
        val ads = ArrayList<RewardedAd>()
        val multiTypes = ArrayList<String>()
        for (id in ids) {
            when (id.type) {
                VideoType.FACEBOOK.value, VideoType.ADMOB.value -> if (!multiTypes.contains(id.type)) {
                    multiTypes.add(id.type)
                    val sameType = ids.filter { it.type == id.type }
                    val pids = sameType.map { it.pid }
                    val limits = sameType.map { it.limitTime }
                    ads.add(if (id.type == VideoType.FACEBOOK.value) FacebookRewardedAd(pids, limits, relay)
                            else AdmobRewardedAd(pids, limits, relay))
                }
                VideoType.APPLOVIN.value -> ads.add(AppLovinRewardedAd(id.pid, id.limitTime, relay))
                VideoType.VUNGLE.value -> ads.add(VungleRewardedAd(id.pid, id.limitTime, relay))
                VideoType.UNITY.value -> ads.add(UnityRewardedAd(id.pid, id.limitTime, relay))
            }
        }
        return ads
    }

    private fun allAds() = placementAds + rewardedAds

    fun preload(context: Context) {
        allAds().forEach { it.load(context) }
    }

    fun resumeAds() {
        allAds().forEach { it.onResume() }
    }

    fun pauseAds() {
        allAds().forEach { it.onPause() }
    }

    fun destroyAds() {
        allAds().forEach { it.destroy() }
    }

    fun hasReadyAd(rewarded: Boolean): Boolean {
        return (if (rewarded) rewardedAds else placementAds).any { it.isLoaded() }
    }

    fun showAd(rewarded: Boolean, adCallback: AdCallback) {
        callback = adCallback
        for (ad in if (rewarded) rewardedAds else placementAds) {
            if (ad.isLoaded() && ad.tryShow()) {
                return
            }
        }
        adCallback.onLoadFailed()
    }

    /**
     * Intervals are in seconds. Past the max interval since the last ad one is shown regardless;
     * otherwise the min interval must have passed and the timing entry of the latest day reached
     * since install must allow it: this place asked more than begin times, and ratio percent.
     */
    fun showVideoAd(config: PlaceVideoConfig?, place: String) {
        if (config == null || config.enabled != 1) {
            return
        }
        val count = (placeCounts[place] ?: 0) + 1
        placeCounts[place] = count
        val now = System.currentTimeMillis()
        val elapsed = now - PixPaintSharedPreference.lastShowAdTime
        if (elapsed < PixPaintSharedPreference.maxAdInterval * 1000L) {
            if (elapsed < PixPaintSharedPreference.minAdInterval * 1000L) {
                return
            }
            val days = ((now - PixPaintSharedPreference.getInstalledTime2()) / (1000L * 60 * 60 * 24)).toInt()
            val timing = config.timing.filter { it.day <= days }.maxByOrNull { it.day } ?: return
            if (count <= timing.begin || random.nextInt(100) >= timing.ratio) {
                return
            }
        }
        showAd(false, object : AdCallback {
            override fun onRewarded(tag: String) {
                AppAnalytics.logStartWatchVideo(place, tag)
            }

            override fun onShowFailed() {
            }

            override fun onClosed() {
            }

            override fun onLoadFailed() {
            }
        })
    }
}
