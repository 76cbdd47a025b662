package com.calrevex.coloring.pixpaint.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A group's progress as a ring along the view's edge: the whole ring in the faint colour set by
 * setTrackColor, and the painted percent, clockwise from the top, in that colour made opaque.
 */
class ColorProgress : View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private var trackColor = Color.TRANSPARENT
    private var percent = 0

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3 * resources.displayMetrics.density
    }

    fun setTrackColor(color: Int) {
        trackColor = color
        invalidate()
    }

    fun setPercent(percent: Int) {
        this.percent = percent
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = paint.strokeWidth / 2
        bounds.set(inset, inset, width - inset, height - inset)
        paint.color = trackColor
        canvas.drawArc(bounds, 0f, 360f, false, paint)
        paint.color = trackColor or 0xFF000000.toInt()
        canvas.drawArc(bounds, -90f, 360f * percent / 100, false, paint)
    }
}
