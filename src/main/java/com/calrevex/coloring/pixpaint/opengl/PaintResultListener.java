package com.calrevex.coloring.pixpaint.opengl;

import android.graphics.Bitmap;

/**
 * Result of PaintSurfaceView.paintAll: the progress bitmap and the rendered work, each null when
 * it was not asked for.
 */
public interface PaintResultListener {

    void onResult(Bitmap progress, Bitmap work);
}
