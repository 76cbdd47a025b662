package com.calrevex.coloring.pixpaint.video;

import android.content.Context;

/**
 * Common surface for each ad network. Callers load, then tryShow, and forward lifecycle events.
 */
public interface RewardedAd {

    void load(Context context);

    boolean tryShow();

    void destroy();

    void onResume();

    void onPause();

    boolean isLoaded();
}
