// Stand-in for Unity Ads' IUnityAdsListener (unity-ads): the callbacks SplashActivity and
// UnityRewardedAd implement.
package com.unity3d.ads;

public interface IUnityAdsListener {

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
