// Stand-in for Unity Ads' UnityAds (unity-ads): initialize records the game id (an empty one is
// reported to the listener as an error); a non-empty placement is ready once a non-empty game id is
// set; show plays nothing and reports start and a completed finish on the main looper to the
// current listener. No ad network is contacted.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class UnityAds {
    private static final String TAG = "UnityAds";
    private static String gameId;
    private static IUnityAdsListener listener;

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        INITIALIZE_FAILED, SHOW_ERROR
    }

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        Log.d(TAG, "initialize gameId=" + gameId);
        UnityAds.listener = listener;
        UnityAds.gameId = gameId;
        if (TextUtils.isEmpty(gameId)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (UnityAds.listener != null) {
                    UnityAds.listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "no game id");
                }
            });
        }
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static boolean isReady(String placementId) {
        return !TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        Log.d(TAG, "show placementId=" + placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (!isReady(placementId)) {
                listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId);
                return;
            }
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
