/*
 * Calls findViewById on the receiver and returns the result as a nullable View.
 */
package com.calrevex.coloring.pixpaint.utils

import android.view.View

fun View.findView(id: Int): View? {
  return findViewById(id)
}
