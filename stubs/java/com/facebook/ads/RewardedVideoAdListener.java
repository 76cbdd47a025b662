// Stand-in for Facebook Audience Network's RewardedVideoAdListener (audience-network-sdk): the
// callbacks of a rewarded video, as FacebookRewardedAd implements them.
package com.facebook.ads;

public interface RewardedVideoAdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
