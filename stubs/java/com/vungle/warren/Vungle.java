// Stand-in for Vungle's Vungle (vungle publisher SDK): init keeps the app id and placement ids it
// is given (logged) and reports success on the main looper, or an error for an empty app id;
// loadAd loads a non-empty placement given to init and fails otherwise; playAd plays nothing and
// reports start and a successful end on the main looper. No ad network is contacted.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Vungle {
    private static final String TAG = "Vungle";
    private static final int ERROR_NO_APP_ID = 1;
    private static final int ERROR_UNKNOWN_PLACEMENT = 2;
    private static final int ERROR_NOT_LOADED = 3;
    private static final List<String> placements = new ArrayList<>();
    private static final Set<String> loaded = new HashSet<>();
    private static boolean initialized;

    private Vungle() {
    }

    public static void init(final List<String> placementIds, final String appId, Context context,
                            final InitCallback callback) {
        Log.d(TAG, "init appId=" + appId + " placementIds=" + placementIds);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId)) {
                callback.onError(new VungleException(ERROR_NO_APP_ID, "no app id"));
                return;
            }
            placements.clear();
            placements.addAll(placementIds);
            loaded.clear();
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        Log.d(TAG, "loadAd placementId=" + placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (initialized && !TextUtils.isEmpty(placementId) && placements.contains(placementId)) {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, new VungleException(ERROR_UNKNOWN_PLACEMENT,
                        "placement not given to init: " + placementId));
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        Log.d(TAG, "playAd placementId=" + placementId);
        final boolean wasLoaded = loaded.remove(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!wasLoaded) {
                callback.onError(placementId, new VungleException(ERROR_NOT_LOADED, "not loaded: " + placementId));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, true, false);
        });
    }
}
