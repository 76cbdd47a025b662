/*
 * A mutable integer x/y pair with data-class value equality, Serializable for transport.
 */
package com.calrevex.coloring.pixpaint.model

import java.io.Serializable

data class Vector2DInt(
    var x:Int, var y:Int
) : Serializable
