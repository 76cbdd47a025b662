/*
 * Lists the video ad networks, each paired with a lowercase string value.
 */
package com.calrevex.coloring.pixpaint.model

enum class VideoType(var value: String) {
    FACEBOOK("facebook"),
    ADMOB("admob"),
    APPLOVIN("applovin"),
    VUNGLE("vungle"),
    UNITY("unity")
}
