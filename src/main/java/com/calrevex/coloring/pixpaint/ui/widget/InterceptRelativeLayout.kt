package com.calrevex.coloring.pixpaint.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

/**
 * Takes every touch, so neither its children nor the views under it get any while it shows (the
 * export progress overlay).
 */
class InterceptRelativeLayout(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = true

    override fun onTouchEvent(event: MotionEvent?): Boolean = true
}
