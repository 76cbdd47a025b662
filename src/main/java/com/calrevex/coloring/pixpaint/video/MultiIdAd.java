/*
 * Shared base for networks that rotate through an ordered list of ad unit ids, with each id's show
 * limit at the same index in showLimits. loadId keeps a retry count per id. When that count passes
 * maxRetries or the show limit is reached, tryNextId advances to the next id. Subclasses supply
 * init, request, show and release, and call the notify methods from their SDK callbacks.
 */
package com.calrevex.coloring.pixpaint.video;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.calrevex.coloring.pixpaint.PixPaintSharedPreference;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;

import java.util.List;

public abstract class MultiIdAd implements RewardedAd {
  protected static int maxRetries = 3;
  protected static int retryDelay = 1000;
  protected Context context;
  protected Handler handler = new Handler();
  protected int retryCount = 0;
  protected List<String> adIds;
  protected String currentId;
  protected AdCallback listener;
  protected List<Integer> showLimits;
  protected int showLimit;
  protected int shownCount = 0;

  /**
   * adIds must be non-empty, and showLimits needs an entry at every index of adIds; the first id
   * and its limit are active until a switch.
   */
  public MultiIdAd(List<String> adIds, List<Integer> showLimits, AdCallback listener) {
    this.adIds = adIds;
    this.showLimits = showLimits;
    this.currentId = adIds.get(0);
    showLimit = showLimits.get(0);
    this.listener = listener;
  }

  @Override
  public void load(Context context) {
    loadId(context, currentId);
  }

  protected void loadId(Context context, String adId) {
    if (context == null) {
      releaseAd();
    } else {
      this.context = context;
      // With maxRetries 3, calls with retryCount 0 to 3 each make a request, so the fifth call
      // without a reset moves to the next id instead.
      if (retryCount > maxRetries) {
        tryNextId();
      } else {
        retryCount++;
        if (needsInit()) {
          currentId = adId;
          // indexOf finds the first match, so a duplicated id uses the limit at its first
          // position.
          showLimit = showLimits.get(adIds.indexOf(currentId));
          initAd(context, adId);
          retryCount = 0;
          shownCount = 0;
        } else if (!TextUtils.equals(adId, currentId)) {
          releaseAd();
          currentId = adId;
          showLimit = showLimits.get(adIds.indexOf(currentId));
          initAd(context, adId);
          retryCount = 0;
          shownCount = 0;
        }
        requestAd();
      }
    }
  }

  protected abstract boolean needsInit();

  protected abstract void initAd(Context context, String adId);

  protected abstract void requestAd();

  protected abstract void releaseAd();

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public boolean tryShow() {
    // A limit of 0 makes this id hand over to the next one without ever showing.
    if (shownCount < showLimit) {
      return showAd();
    } else {
      tryNextId();
      return false;
    }
  }

  protected abstract boolean showAd();

  @Override
  public void destroy() {
    releaseAd();
    context = null;
  }

  // Switches to the next ad id in the list, unless the current one is the last
  protected void tryNextId() {
    // On the last id nothing happens, so later loadId calls past the retry limit make no request
    // at all.
    if (!TextUtils.equals(currentId, adIds.get(adIds.size() - 1))) {
      retryCount = 0;
      loadId(context, adIds.get(adIds.indexOf(currentId) + 1));
    }
  }

  protected void notifyCompleted(String from) {
    AppAnalytics.INSTANCE.logFinishWatchVideo(from);
    if (listener != null) {
      listener.onCompleted();
    }
  }

  protected void notifyClosed() {
    if (listener != null) {
      listener.onClosed();
    }
  }

  protected void notifyRewarded(String from) {
    // Resetting retryCount gives the id a fresh set of retries after each shown ad.
    shownCount++;
    retryCount = 0;
    recordAdShown();
    if (listener != null) {
      listener.onRewarded(from);
    }
  }

  protected void recordAdShown() {
    PixPaintSharedPreference.INSTANCE.updateLastShowAdTime();
  }
}
