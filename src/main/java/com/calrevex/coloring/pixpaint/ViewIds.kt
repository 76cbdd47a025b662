package com.calrevex.coloring.pixpaint

/**
 * Resource ids and styleables read by the library screen and the settings items.
 */
object ViewIds {
    object IdConstants {
        val vp_categories = R.id.vp_categories
        val slidingTabLayout_category = R.id.slidingTabLayout_category
        val rv_pictures = R.id.rv_pictures
    }

    object Styleables {
        // Index 0 is the icon, 1 the title.
        val SettingItem: IntArray = R.styleable.SettingItem
    }
}
