// Stand-in for Google Mobile Ads' RewardItem (play-services-ads): the reward handed to
// RewardedVideoAdListener.onRewarded. Its callers read nothing of it.
package com.google.android.gms.ads.reward;

public final class RewardItem {
}
