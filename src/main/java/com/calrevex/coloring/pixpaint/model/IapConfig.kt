/*
 * Pairs a key string with its subscription offers; neither field is nullable or defaulted.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class IapConfig (

    var publicKey: String,
    var subscription_sku_iaps: List<SubScriptionConfig>

) : Serializable {
}
