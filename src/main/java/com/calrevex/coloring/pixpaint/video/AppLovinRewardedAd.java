/*
 * Adapts an AppLovin incentivized interstitial to the SingleIdAd flow. loadAd creates the
 * interstitial on first use and preloads it with this class as load listener, and showAd plays it
 * with reward and display listeners. Displaying the ad counts as a reward, and hiding it reports
 * completion, then a close, then preloads again. A reward validation problem or a declined view
 * reports a show failure, and failed loads retry after retryDelay through load.
 */
package com.calrevex.coloring.pixpaint.video;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.orhanobut.logger.Logger;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;

import java.util.Map;

public class AppLovinRewardedAd extends SingleIdAd implements AppLovinAdLoadListener {
  private static String TAG = "AppLovinVideo";
  private AppLovinIncentivizedInterstitial incentivizedAd;

  public AppLovinRewardedAd(
      String adId, int showLimit, AdCallback listener) {
    super(adId, showLimit, listener);
  }

  @Override
  protected boolean showAd() {
    if (isLoaded()) {
      // The argument between the reward and display listeners, the video playback listener, is
      // passed as null, so only reward and display events are observed.
      incentivizedAd.show(
          context,
          new AppLovinAdRewardListener() {
            @Override
            public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
              Logger.d("userRewardVerified", new Object[0]);
            }

            @Override
            public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
              Logger.d("userOverQuota", new Object[0]);
              notifyShowFailed();
            }

            @Override
            public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
              Logger.d("userRewardRejected", new Object[0]);
              notifyShowFailed();
            }

            @Override
            public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
              Logger.d("validationRequestFailed", new Object[0]);
              notifyShowFailed();
            }

            @Override
            public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
              Logger.d("userDeclinedToViewAd", new Object[0]);
              notifyShowFailed();
            }
          },
          null,
          new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
              notifyRewarded(TAG);
              Logger.d("adDisplayed", new Object[0]);
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
              // Completion is reported for every hidden ad, whether or not the reward was
              // verified.
              notifyCompleted(TAG);
              notifyClosed();
              load(context);
            }
          });
      return true;
    } else {
      // Not ready: triggers another preload, counted against loadRetries.
      load(context);
      return false;
    }
  }

  @Override
  public boolean isLoaded() {
    return incentivizedAd != null && incentivizedAd.isAdReadyToDisplay();
  }

  @Override
  protected void cancelPending() {
    handler.removeCallbacksAndMessages(null);
    if (incentivizedAd != null) {
      try {
        // Any exception from dismiss is only logged, so the reference is still cleared and the
        // next loadAd creates a fresh interstitial.
        incentivizedAd.dismiss();
      } catch (Exception e) {
        Logger.d(e.getLocalizedMessage(), new Object[0]);
      }
      incentivizedAd = null;
    }
  }

  @Override
  public void onResume() {
  }

  @Override
  protected void loadAd() {
    if (incentivizedAd == null) {
      // Created lazily and reused across loads until cancelPending clears it.
      incentivizedAd = AppLovinIncentivizedInterstitial.create(context);
    }
    incentivizedAd.preload(this);
  }

  @Override
  public void onPause() {
  }

  @Override
  public void adReceived(AppLovinAd appLovinAd) {
    Logger.d("adReceived", new Object[0]);
  }

  @Override
  public void failedToReceiveAd(int errorCode) {
    Logger.d("failedToReceiveAd:" + errorCode, new Object[0]);
    AppAnalytics.INSTANCE.logWatchVideoError(TAG + ", " + errorCode);
    // Each retry passes through load, so retries stop once loadRetries exceeds maxRetries, until a
    // shown ad resets the count.
    handler.postDelayed(() -> load(context), retryDelay);
  }
}
