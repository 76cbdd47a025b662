package com.calrevex.coloring.pixpaint.opengl;

/**
 * Receives the screen point of each correctly painted cell. The renderer calls emit on the GL
 * thread.
 */
public interface TapListener {

    void onTap(TapEffectController.Point2 point);

    default void emit(TapEffectController.Point2 point) {
        onTap(point);
    }
}
