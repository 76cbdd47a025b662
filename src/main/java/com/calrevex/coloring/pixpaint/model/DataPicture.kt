/*
 * Describes one picture entry; every field has a default, so an empty constructor call yields a
 * complete serializable object.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class DataPicture(
    var metaId: String = "pixpaint" ,
    var keywords: List<String>? = ArrayList<String>() ,
    var imageURL: String? = "",
    var coverURL: String? = "",
    var isBundle: Boolean? = false,
    var isFree: Boolean? = false,
    var isNew: Boolean? = false,
    var categories: List<String>? = ArrayList<String>(),
    var addDate: Long? = 1528697357,
    var isFixedForNew : Boolean = false
) : Serializable {
}
