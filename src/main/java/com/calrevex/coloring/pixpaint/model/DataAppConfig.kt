/*
 * Groups three nullable config sections into one serializable object, so any section may be
 * absent.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class DataAppConfig (
    var ui_params_config: UIParamsConfig?,
    var video_config: VideoConfig?,
    var iap_config: IapConfig?

) : Serializable {

}
