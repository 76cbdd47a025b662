/*
 * Describes one typed video placement, timed by a list of DateSetting entries; enabled defaults to
 * 1.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class PlaceVideoConfig(

    var type: String,
    var enabled: Int = 1,
    var timing: List<DateSetting>


) : Serializable
