/*
 * Builds a centered, transparent-backed dialog from dialog_guide that pairs a ViewPager of guide
 * animations with a description and three page dots; GuideAdapter supplies the pages and
 * GuidePageListener keeps the text and dots in step with the selected page.
 */
package com.calrevex.coloring.pixpaint.ui.widget

import android.app.Dialog
import android.content.Context
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.utils.findView

class GuideDialog(context: Context?) : Dialog(context) {
    init {
        initView(context)
    }

    fun initView(context: Context?) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_guide, null)
        view.findView(R.id.iv_close)?.setOnClickListener { this.dismiss() }
        val tvDescription = view.findView(R.id.tv_description) as TextView
        // The listener only reacts to page changes, so the text for the first page is set here up
        // front.
        tvDescription.text = context?.getString(R.string.guide_1)
        val dot1 = view.findView(R.id.iv_dot1) as ImageView
        val dot2 = view.findView(R.id.iv_dot2) as ImageView
        val dot3 = view.findView(R.id.iv_dot3) as ImageView
        val vpGuide = view.findView(R.id.vp_guide) as ViewPager
        vpGuide.adapter = GuideAdapter(context)
        vpGuide.addOnPageChangeListener(GuidePageListener(tvDescription, context, dot1, dot2, dot3))
        setContentView(view)
        val window = window
        window?.setGravity(Gravity.CENTER)
        // The width is the screen width minus 28dp on each side: for example, 1080px at 3x density
        // gives 1080 − 84·2 = 912px.
        window?.attributes?.width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(28f) * 2
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
