// Stand-in for blankj utilcode's AppUtils (com.blankj:utilcode): the app's version code from the
// package manager.
package com.blankj.utilcode.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calrevex.coloring.pixpaint.PixPaintApplication;

public final class AppUtils {

    private AppUtils() {
    }

    /** The installed version code of this app; -1 when the package manager does not know it. */
    public static int getAppVersionCode() {
        Context context = PixPaintApplication.appContext;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
