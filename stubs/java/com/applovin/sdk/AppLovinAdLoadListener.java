// Stand-in for AppLovin's AppLovinAdLoadListener (applovin-sdk): the result of a preload.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
