// Stand-in for blankj utilcode's ToastUtils (com.blankj:utilcode): shows an android.widget.Toast
// with the application context on the main thread.
package com.blankj.utilcode.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calrevex.coloring.pixpaint.PixPaintApplication;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(final CharSequence text, final int duration) {
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                // Each call makes a new toast and cancels none, unlike utilcode, which cancels the
                // previous toast before showing the next.
                Toast.makeText(PixPaintApplication.appContext, text, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }
}
