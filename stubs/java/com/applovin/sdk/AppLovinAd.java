// Stand-in for AppLovin's AppLovinAd (applovin-sdk): one loaded ad, handed to the listeners. Its
// callers read nothing of it.
package com.applovin.sdk;

public final class AppLovinAd {
}
