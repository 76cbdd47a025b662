/*
 * Adapts the Facebook Audience Network rewarded video ad to MultiIdAd. Unlike the AdMob wrapper,
 * each ad unit id gets its own ad object, created in initAd and destroyed in releaseAd when the
 * base switches ids. A load is skipped while a valid ad is already held. The impression callback
 * counts as the reward, and closing the ad or a load error schedules a reload after retryDelay.
 */
package com.calrevex.coloring.pixpaint.video;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;

import java.util.List;

public class FacebookRewardedAd extends MultiIdAd implements RewardedVideoAdListener {
  private static String TAG = "FacebookRewardedVideo";
  private RewardedVideoAd rewardedAd;

  public FacebookRewardedAd(
      List<String> adIds, List<Integer> showLimits, AdCallback listener) {
    super(adIds, showLimits, listener);
  }

  @Override
  protected boolean needsInit() {
    return rewardedAd == null;
  }

  @Override
  protected void initAd(Context context, String adId) {
    // When switching ids, loadId calls releaseAd before this, so only one ad object is held at a
    // time.
    rewardedAd = new RewardedVideoAd(context, adId);
    rewardedAd.setAdListener(this);
  }

  @Override
  protected void requestAd() {
    // Loads a rewarded ad
    if (!rewardedAd.isAdLoaded() || rewardedAd.isAdInvalidated()) {
      rewardedAd.loadAd();
      AppAnalytics.INSTANCE.logStartFacebookLoaded();
    }
  }

  @Override
  protected void releaseAd() {
    handler.removeCallbacksAndMessages(null);
    if (rewardedAd != null) {
      rewardedAd.destroy();
      rewardedAd = null;
    }
  }

  @Override
  protected boolean showAd() {
    if (isLoaded()) {
      rewardedAd.show();
      return true;
    } else {
      loadId(context, currentId);
      return false;
    }
  }

  @Override
  public boolean isLoaded() {
    // An invalidated ad counts as not loaded, so showAd reloads instead of showing it.
    return rewardedAd != null && rewardedAd.isAdLoaded() && !rewardedAd.isAdInvalidated();
  }

  @Override
  public void onRewardedVideoCompleted() {
    Logger.d("onRewardedVideoCompleted", new Object[0]);
    notifyCompleted(TAG);
  }

  @Override
  public void onError(Ad ad, AdError adError) {
    Logger.d("Rewarded video ad failed to load: " + adError.getErrorMessage(), new Object[0]);
    AppAnalytics.INSTANCE.logFacebookLoadFailed(adError.getErrorCode()
            + ", "
            + adError.getErrorMessage());
    AppAnalytics.INSTANCE.logWatchVideoError(TAG + ", " + adError.getErrorCode() + ", "
            + adError.getErrorMessage());
    // Error codes 1001 and 1002 move on to the next ad id instead of retrying this one
    if (adError != null && adError.getErrorCode() == 1001
            || adError.getErrorCode() == 1002) {
      handler.postDelayed(this::tryNextId, retryDelay);
    } else {
      handler.postDelayed(()->loadId(context, currentId), retryDelay);
    }
  }

  @Override
  public void onAdLoaded(Ad ad) {
    Logger.d("onAdLoaded", new Object[0]);
    AppAnalytics.INSTANCE.logFacebookLoaded();
  }

  @Override
  public void onAdClicked(Ad ad) {
    Logger.d("onAdClicked", new Object[0]);
  }

  @Override
  public void onLoggingImpression(Ad ad) {
    Logger.d("onLoggingImpression", new Object[0]);
    // The impression, not completion, updates the show count and grants the reward.
    notifyRewarded(TAG);
    AppAnalytics.INSTANCE.logFacebookImpression();
  }

  @Override
  public void onRewardedVideoClosed() {
    Logger.d("Rewarded video ad closed!", new Object[0]);
    notifyClosed();
    // Reloads the current id after retryDelay so the next tryShow can find an ad ready.
    handler.postDelayed(()->loadId(context, currentId), retryDelay);
  }
}
