/*
 * Holds a type, pid and limitTime. VideoConfig serializes lists of these, so it must stay
 * Serializable.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class VideoPlacementId (
        var type:String,
        var pid:String,
        var limitTime:Int
) : Serializable
