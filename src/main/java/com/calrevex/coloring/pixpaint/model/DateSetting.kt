/*
 * Holds a day with begin and ratio values; only day lacks a default.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class DateSetting(
    var day: Int,
    var begin: Int = 0,
    var ratio: Int = 100
) : Serializable {



}
