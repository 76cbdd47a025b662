/*
 * Shared base for networks with a single placement id. It keeps a load-retry budget and a show
 * limit; subclasses load, show and cancel, and their SDK callbacks report back through the notify
 * methods.
 */
package com.calrevex.coloring.pixpaint.video;

import android.content.Context;
import android.os.Handler;

import com.calrevex.coloring.pixpaint.PixPaintSharedPreference;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;

public abstract class SingleIdAd implements RewardedAd {
  protected static int maxRetries = 3;
  protected static int retryDelay = 1000;
  protected String adId;
  protected Context context;
  protected Handler handler = new Handler();
  protected int loadRetries = 0;
  protected AdCallback listener;
  protected int showLimit;
  protected int shownCount = 0;

  public SingleIdAd(String adId, int showLimit, AdCallback listener) {
    this.adId = adId;
    this.showLimit = showLimit;
    this.listener = listener;
  }

  @Override
  public void load(Context context) {
    if (context == null) {
      cancelPending();
    } else {
      this.context = context;
      // loadRetries values 0 to 3 each allow a load, so four loads run before loading stops;
      // notifyRewarded resets the count.
      if (loadRetries <= maxRetries) {
        loadRetries++;
        loadAd();
      }
    }
  }

  protected abstract void cancelPending();

  protected abstract void loadAd();

  @Override
  public boolean tryShow() {
    if (shownCount < showLimit) {
      return showAd();
    } else {
      // shownCount is never reset in this class, so once the limit is reached this placement does
      // not show again and only reloads.
      load(context);
      return false;
    }
  }

  protected abstract boolean showAd();

  @Override
  public void destroy() {
    cancelPending();
    // With context cleared, later load calls from pending callbacks cancel instead of loading.
    context = null;
  }

  protected void notifyCompleted(String from) {
    AppAnalytics.INSTANCE.logFinishWatchVideo(from);
    if (listener != null) {
      listener.onCompleted();
    }
  }

  protected void notifyShowFailed() {
    if (listener != null) {
      listener.onShowFailed();
    }
  }

  protected void notifyClosed() {
    if (listener != null) {
      listener.onClosed();
    }
  }

  protected void notifyRewarded(String from) {
    shownCount++;
    // Each shown ad restores the full load-retry budget.
    loadRetries = 0;
    recordAdShown();
    if (listener != null) {
      listener.onRewarded(from);
    }
  }

  protected void recordAdShown() {
    PixPaintSharedPreference.INSTANCE.updateLastShowAdTime();
  }
}
