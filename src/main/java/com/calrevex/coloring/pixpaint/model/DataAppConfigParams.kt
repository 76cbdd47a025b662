/*
 * Holds request parameters where every field is nullable yet has a default, so a no-argument call
 * gives a fully filled instance.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class DataAppConfigParams(
    var client_name: String ?= "iOS_PixPaint",
    var client_version : String ?= "1.4.8",

    var timestamp: Long ?= 100000,
    var category: String? = "native_ads_config,video_config,interstitial_ads_config,switchers_config"

) : Serializable {
}
