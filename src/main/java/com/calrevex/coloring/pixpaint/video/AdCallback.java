package com.calrevex.coloring.pixpaint.video;

/**
 * Listener for rewarded ad events. onRewarded receives the tag of the network that played.
 * onLoadFailed is called by VideoAds when no ad could be loaded or shown.
 */
public interface AdCallback {
  void onRewarded(String tag);
  default void onCompleted() {
  }
  void onShowFailed();
  void onClosed();
  void onLoadFailed();
}
