/*
 * Holds UI category names and reward counts, all defaulted, so the config can be built with no
 * arguments and passed around as Serializable.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class UIParamsConfig(
    var pictureCategory: MutableList<String> = mutableListOf(),
    var defaultPaintRegionCount: Int = 0, //添加涂色笔数量
    var defaultLocationRegionCount: Int = 0, //添加定位道具数量
    var socialSharedRewardPerDay:Int = 3,   //每天社交分享获取奖励的次数
    var watchVideoAddLocationChance: Int = 5,  //看视频获取定位笔次数
    var watchVideoAddPaintRegionChance: Int = 5, //看视频获取涂色笔次数
) : Serializable {
}
