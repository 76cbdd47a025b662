/*
 * Adapts Vungle to SingleIdAd. loadAd requests the placement only once the Vungle SDK is
 * initialised and retries after retryDelay on load errors, and showAd plays it with this class as
 * play callback. Ad start counts as the reward. The end callback reports completion only for a
 * successful view, reports a close in every case, then loads again. Listener calls are posted to
 * the UI thread through a Unity Ads utility.
 */
package com.calrevex.coloring.pixpaint.video;

import com.orhanobut.logger.Logger;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;
import com.unity3d.ads.misc.Utilities;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class VungleRewardedAd extends SingleIdAd implements PlayAdCallback {
  private static String TAG = "VungleVideo";

  public VungleRewardedAd(String adId, int showLimit, AdCallback listener) {
    super(adId, showLimit, listener);
  }

  @Override
  protected void cancelPending() {
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void loadAd() {
    // Before initialisation the call does nothing, yet load has already used up one of the load
    // retries.
    if (Vungle.isInitialized()) {
      Vungle.loadAd(adId, new LoadAdCallback() {
        @Override
        public void onAdLoad(String placementId) {
        }

        @Override
        public void onError(String placementId, Throwable throwable) {
          try {
            ((VungleException) throwable).getExceptionCode();
          } catch (ClassCastException e) {
            Logger.d(e.getMessage());
          }
          // Each retry goes back through load, which stops once the retry budget is spent.
          handler.postDelayed(() -> load(context), retryDelay);
        }
      });
    }
  }

  @Override
  protected boolean showAd() {
    if (isLoaded()) {
      Vungle.playAd(adId, new AdConfig(), this);
      return true;
    } else {
      // Not ready: starts another load, counted against loadRetries.
      load(context);
      return false;
    }
  }

  @Override
  public boolean isLoaded() {
    return Vungle.canPlayAd(adId);
  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
    Logger.d("onAdEnd, wasSuccessfulView: " + wasSuccessfulView, new Object[0]);
    Utilities.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (wasSuccessfulView) {
          notifyCompleted(TAG);
          notifyClosed();
        } else {
          notifyClosed();
        }
      }
    });
    // Reloads after every ad end, whether or not the view succeeded.
    load(context);
  }

  @Override
  public void onError(String placementId, Throwable throwable) {
    Logger.d("onError: " + placementId, new Object[0]);
    AppAnalytics.INSTANCE.logWatchVideoError(TAG + ", " + placementId + ", " + throwable.getLocalizedMessage());
    try {
      ((VungleException) throwable).getExceptionCode();
    } catch (ClassCastException e) {
      Logger.d(e.getMessage());
    }
    Utilities.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A play error reports a show failure without reloading.
        notifyShowFailed();
      }
    });
  }

  @Override
  public void onAdStart(String placementId) {
    notifyRewarded(TAG);
    Logger.d("onAdStart: " + placementId, new Object[0]);
  }
}
