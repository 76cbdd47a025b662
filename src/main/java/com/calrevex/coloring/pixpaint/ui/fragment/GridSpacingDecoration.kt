/*
 * Puts horizontal gaps between the items of a two-column grid by setting each item's left and
 * right offsets.
 */
package com.calrevex.coloring.pixpaint.ui.fragment

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect?.left = spacing  * 2
        // Only items in the second column get spacing on the right
        if (parent!!.getChildAdapterPosition(view) % 2 == 0) {
            outRect?.right = 0
        } else {
            // With spacing 8, position 2 gets left 16 and right 0, and position 3 gets left 16 and
            // right 16.
            outRect?.right = spacing * 2
        }
    }
}
