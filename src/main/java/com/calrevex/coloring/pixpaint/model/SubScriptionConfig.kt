/*
 * Holds one subscription offer: an id, a price kept as text, and a Float month count.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class SubScriptionConfig (
    var offer_id: String,
    var price: String,
    var month: Float,

) : Serializable {
}
