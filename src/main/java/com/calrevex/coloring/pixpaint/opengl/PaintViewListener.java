package com.calrevex.coloring.pixpaint.opengl;

import android.graphics.RectF;

/**
 * Events of the painting view. The screen implements the first six; the renderer calls
 * onSurfaceReady and onPaintChanged, which hand over to the screen's side.
 */
public interface PaintViewListener {

    void onSelectionChanged();

    void onPaintedAll();

    void onReset();

    void onReadyState(Boolean ready);

    void onRegionTouched(RectF rect);

    void onFinishAll();

    /**
     * Called on the main thread once the picture is loaded on the GL thread.
     */
    default void onSurfaceReady() {
        onReadyState(true);
        onPaintedAll();
    }

    /**
     * Called on the GL thread after a cell change.
     */
    default void onPaintChanged() {
        onSelectionChanged();
    }
}
