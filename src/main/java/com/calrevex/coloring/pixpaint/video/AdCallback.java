package com.calrevex.coloring.pixpaint.video;

/**
 * Listener for rewarded ad events. onRewarded receives the tag of the network that played.
 */
public interface AdCallback {
  void onRewarded(String tag);
  void onCompleted();
  void onShowFailed();
  void onClosed();
}
