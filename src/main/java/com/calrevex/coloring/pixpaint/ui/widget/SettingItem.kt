/*
 * A settings row that inflates a layout holding an icon and a title and fills both from two
 * resource ids given as XML attributes.
 */
package com.calrevex.coloring.pixpaint.ui.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.ViewIds
import com.calrevex.coloring.pixpaint.utils.findView

class SettingItem : RelativeLayout {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }


    fun init(context: Context?, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(R.layout.item_setting, this, false)
        // Index 0 of the styleable is read as the icon drawable and index 1 as the title string,
        // and a missing attribute gives 0.
        val typedArray = context?.obtainStyledAttributes(attrs, ViewIds.Styleables.SettingItem, 0, 0)
        (view.findView(R.id.iv_icon) as ImageView).setImageResource(typedArray?.getResourceId(0, 0) ?: 0)
        (view.findView(R.id.tv_title) as AppCompatTextView).setText(typedArray?.getResourceId(1, 0) ?: 0)
        // Recycled before the view is attached, because the typed array is no longer read.
        typedArray?.recycle()
        addView(view)
    }
}
