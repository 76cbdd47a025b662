// Stand-in for blankj utilcode's ScreenUtils (com.blankj:utilcode): screen size from the
// application context's display metrics.
package com.blankj.utilcode.util;

import com.calrevex.coloring.pixpaint.PixPaintApplication;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Screen width in pixels. */
    public static int getScreenWidth() {
        return PixPaintApplication.appContext.getResources().getDisplayMetrics().widthPixels;
    }
}
