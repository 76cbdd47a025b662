/*
 * Wraps the Google Mobile Ads rewarded-video instance as a MultiIdAd, so the base class picks the
 * ad unit id and this class supplies setup, request, display and teardown. Requests carry a
 * maximum content rating from the cached remote config. SDK callbacks feed back into the base:
 * playback start counts as a reward, completion is logged, closing notifies the listener and
 * preloads again, and load failures retry after retryDelay.
 */
package com.calrevex.coloring.pixpaint.video;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.blankj.utilcode.util.AppUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;
import com.calrevex.coloring.pixpaint.data.AppConfigManager;

import java.util.List;

public class AdmobRewardedAd extends MultiIdAd implements RewardedVideoAdListener {
  private static String TAG = "AdmobVideo";
  private RewardedVideoAd rewardedAd;

  public AdmobRewardedAd(
      List<String> adIds, List<Integer> showLimits, AdCallback listener) {
    super(adIds, showLimits, listener);
  }

  @Override
  protected boolean needsInit() {
    // True only before the first initAd or after releaseAd, which tells loadId to initialise
    // again.
    return rewardedAd == null;
  }

  @Override
  protected void initAd(Context context, String adId) {
    if (needsInit()) {
      // One SDK instance serves every ad unit id; the id is given per request in requestAd rather
      // than here.
      rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
      rewardedAd.setRewardedVideoAdListener(this);
    }
  }

  @Override
  protected void requestAd() {
    Bundle bundle = new Bundle();
    // Worked example: with a configured version code of 40 and an installed version code of 41, 40
    // < 41, so the request carries "G". With no configured code, or an installed code of 40 or
    // lower, the configured level is sent, or "MA" when that level is empty.
    String rating=AppConfigManager.INSTANCE.getCachedConfig().getVideo_config().getAdmobLevel();
    if (TextUtils.isEmpty(rating)){
      rating="MA";
    }
    // Builds older than the configured version code get the strictest content rating
    bundle.putString("max_ad_content_rating",
            (AppConfigManager.INSTANCE.getCachedConfig().getVideo_config().getVersionCode()!=null&&
            AppConfigManager.INSTANCE.getCachedConfig().getVideo_config().getVersionCode()<
                    AppUtils.getAppVersionCode())?"G":rating);

    AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
    rewardedAd.loadAd(currentId, adRequest);
  }

  @Override
  protected void releaseAd() {
    handler.removeCallbacksAndMessages(null);
    if (rewardedAd != null && context != null) {
      rewardedAd.destroy(context);
      rewardedAd = null;
    }
  }

  @Override
  protected boolean showAd() {
    if (isLoaded()) {
      rewardedAd.show();
      return true;
    } else {
      // Not ready: starts another load of the current id, which counts toward the retry limit in
      // loadId.
      loadId(context, currentId);
      return false;
    }
  }

  @Override
  public boolean isLoaded() {
    return rewardedAd != null && rewardedAd.isLoaded();
  }

  @Override
  public void onRewardedVideoAdLoaded() {
    Logger.d("onRewardedVideoAdLoaded", new Object[0]);
  }

  @Override
  public void onResume() {
    if (rewardedAd != null && context != null) {
      rewardedAd.resume(context);
    }
  }

  @Override
  public void onPause() {
    if (rewardedAd != null && context != null) {
      rewardedAd.pause(context);
    }
  }

  @Override
  public void onRewardedVideoAdOpened() {
    Logger.d("onRewardedVideoAdOpened", new Object[0]);
  }

  @Override
  public void onRewardedVideoStarted() {
    // The reward and the show count are recorded when playback starts, not when it finishes.
    notifyRewarded(TAG);
    Logger.d("onRewardedVideoStarted", new Object[0]);
  }

  @Override
  public void onRewardedVideoAdClosed() {
    Logger.d("onRewardedVideoAdClosed", new Object[0]);
    notifyClosed();
    // Preloads right after closing so a later tryShow can find an ad ready.
    load(context);
  }

  @Override
  public void onRewarded(RewardItem rewardItem) {
    Logger.d("onRewarded", new Object[0]);
  }

  @Override
  public void onRewardedVideoAdLeftApplication() {
    Logger.d("onRewardedVideoAdLeftApplication", new Object[0]);
  }

  @Override
  public void onRewardedVideoAdFailedToLoad(int errorCode) {
    AppAnalytics.INSTANCE.logWatchVideoError(TAG + ", " + errorCode);
    // Retries the same id after retryDelay (1000 ms); because each retry goes through loadId, the
    // call after retryCount passes maxRetries (3) switches to the next id instead.
    handler.postDelayed(() -> loadId(context, currentId), retryDelay);
    Logger.d("onRewardedVideoAdFailedToLoad", new Object[0]);
  }

  @Override
  public void onRewardedVideoCompleted() {
    notifyCompleted(TAG);
    Logger.d("onRewardedVideoCompleted", new Object[0]);
  }
}
