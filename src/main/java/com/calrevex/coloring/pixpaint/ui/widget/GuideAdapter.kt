/*
 * Supplies a fixed three-page ViewPager in which each page is a freshly built GifImageView showing
 * one guide drawable; each page view is added to the pager's container when created and removed
 * when destroyed.
 */
package com.calrevex.coloring.pixpaint.ui.widget

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.calrevex.coloring.pixpaint.R
import pl.droidsonroids.gif.GifImageView

class GuideAdapter(private val context: Context?) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj == view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val gifImageView = GifImageView(context)
        when (position) {
            0 -> gifImageView.setImageResource(R.drawable.guide1)
            1 -> gifImageView.setImageResource(R.drawable.guide2)
            2 -> gifImageView.setImageResource(R.drawable.guide3)
        }
        container.addView(gifImageView)
        return gifImageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        // Must match the three cases in instantiateItem, because a position above 2 would get a
        // view with no image set.
        return 3
    }
}
