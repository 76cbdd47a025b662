/*
 * Keeps the guide dialog's description text and three indicator dots matched to the ViewPager's
 * selected page. Only onPageSelected acts, mapping positions 0 to 2 to the strings guide_1 to
 * guide_3 and one highlighted dot.
 */
package com.calrevex.coloring.pixpaint.ui.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.TextView
import com.calrevex.coloring.pixpaint.R

class GuidePageListener constructor(
    private val descriptionView: TextView,
    private val context: Context?,
    private val dot1: ImageView, private val dot2: ImageView, private val dot3: ImageView
) :
    ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {

    }

    override fun onPageSelected(position: Int) {
        // A position outside 0 to 2 matches no branch, so the text and dots keep their previous
        // state.
        when (position) {
            0 -> {
                updateDots(0)
                descriptionView.text = context?.getString(R.string.guide_1)
            }
            1 -> {
                updateDots(1)
                descriptionView.text = context?.getString(R.string.guide_2)
            }
            2 -> {
                updateDots(2)
                descriptionView.text = context?.getString(R.string.guide_3)
            }
        }
    }

    fun updateDots(index: Int) {
        // All three dots are reset to grey first, so only the dot for index ends up yellow; an
        // index outside 0 to 2 leaves all three grey.
        dot1.setImageResource(R.drawable.grey_dot)
        dot2.setImageResource(R.drawable.grey_dot)
        dot3.setImageResource(R.drawable.grey_dot)
        when (index) {
            0 -> dot1.setImageResource(R.drawable.yellow_dot)
            1 -> dot2.setImageResource(R.drawable.yellow_dot)
            2 -> dot3.setImageResource(R.drawable.yellow_dot)
        }
    }
}
