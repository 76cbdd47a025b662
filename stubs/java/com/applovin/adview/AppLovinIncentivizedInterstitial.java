// Stand-in for AppLovin's AppLovinIncentivizedInterstitial (applovin-sdk): preload reports a received
// ad on the main looper once AppLovinSdk is started, and a failure before; show plays nothing and
// reports displayed, reward verified and hidden on the main looper. No ad network is contacted.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private static final String TAG = "AppLovinInterstitial";
    private static final int ERROR_SDK_NOT_STARTED = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        Log.d(TAG, "preload");
        handler.post(() -> {
            if (AppLovinSdk.isInitialized()) {
                ad = new AppLovinAd();
                listener.adReceived(ad);
            } else {
                listener.failedToReceiveAd(ERROR_SDK_NOT_STARTED);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    // The app passes null for the playback listener; the stand-in plays nothing to report on.
    public void show(Context context, final AppLovinAdRewardListener rewardListener, Object playbackListener,
                     final AppLovinAdDisplayListener displayListener) {
        final AppLovinAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        handler.post(() -> {
            displayListener.adDisplayed(shown);
            rewardListener.userRewardVerified(shown, new HashMap<String, String>());
            displayListener.adHidden(shown);
        });
    }

    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
    }
}
