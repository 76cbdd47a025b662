/*
 * Adapts Unity Ads to SingleIdAd, using the stored id as the placement. Loading only registers
 * this class as the SDK-wide listener, and readiness is read from UnityAds.isReady. Ad start
 * counts as the reward. The finish state decides whether the listener hears of a failure, a close,
 * or a completion followed by a close, and a load is then issued for the next ad.
 */
package com.calrevex.coloring.pixpaint.video;

import android.app.Activity;

import com.orhanobut.logger.Logger;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.misc.Utilities;

public class UnityRewardedAd extends SingleIdAd implements IUnityAdsListener {
    private static String TAG="UnityVideo";

    public UnityRewardedAd(String adId, int showLimit, AdCallback listener) {
        super(adId, showLimit, listener);
    }

    @Override
    protected boolean showAd() {
        if (isLoaded()) {
            // context must be an Activity here, or the cast throws.
            UnityAds.show((Activity) context, adId);
            return true;
        }
        // Unlike the other wrappers, a placement that is not ready triggers no reload here.
        return false;
    }

    @Override
    protected void cancelPending() {
    }

    @Override
    protected void loadAd() {
        UnityAds.setListener(this);
    }

    @Override
    public boolean isLoaded() {
        return UnityAds.isReady(adId);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUnityAdsReady(String placementId) {
        Logger.d("onUnityAdsReady, s= " + placementId, new Object[0]);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        Logger.d("onUnityAdsStart, s= " + placementId, new Object[0]);
        notifyRewarded(TAG);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        Logger.d("onUnityAdsFinish, s= " + finishState, new Object[0]);
        // Listener notifications are posted to the UI thread, while the load below runs at once on
        // the calling thread.
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (finishState) {
                    case ERROR: {
                        notifyShowFailed();
                        AppAnalytics.INSTANCE.logWatchVideoError(TAG + ", " + placementId);
                        break;
                    }
                    case SKIPPED: {
                        notifyClosed();
                        break;
                    }
                    case COMPLETED: {
                        notifyCompleted(TAG);
                        notifyClosed();
                        break;
                    }
                }
            }
        });
        load(context);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        Logger.d("onUnityAdsError, s= " + message, new Object[0]);
        // Errors are logged and reported as a show failure, but no reload is issued.
        AppAnalytics.INSTANCE.logWatchVideoError(TAG + ", " + unityAdsError.toString() + ", " + message);
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyShowFailed();
            }
        });

    }
}
