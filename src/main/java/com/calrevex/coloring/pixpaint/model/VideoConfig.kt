package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

/**
 * Only versionCode, admobLevel and the two ad intervals may be null. Serializing this also serializes every
 * PlaceVideoConfig and placement list, so those types must be Serializable too.
 */
data class VideoConfig(
    var versionCode: Int?,
    var ad_universe: PlaceVideoConfig,
    var ad_startPainting: PlaceVideoConfig,
    var ad_afterPainting: PlaceVideoConfig,
    var ad_returnHome: PlaceVideoConfig,
    var ad_quitPainting:PlaceVideoConfig,
    var min_ad_interval: Int?,
    var max_ad_interval: Int?,
    var unityId: String,
    var vungleId: String,
    var admobId: String,
    var admobLevel: String?,
    var videoPlacementIds: MutableList<VideoPlacementId>,
    var rewardedVideoPlacementIds: MutableList<VideoPlacementId>


) : Serializable
