package com.calrevex.coloring.pixpaint.opengl;

/**
 * Told when the tap effects have all finished. TapEffectController calls onEffectsFinished.
 */
public interface ReadyCallback {

    void onReady();

    default void onEffectsFinished() {
        onReady();
    }
}
