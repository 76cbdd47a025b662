/*
 * Callback that receives the position of a selected tab.
 */
package com.calrevex.coloring.pixpaint.ui

interface TabSelectListener {
    fun onTabSelected(position: Int)
}
