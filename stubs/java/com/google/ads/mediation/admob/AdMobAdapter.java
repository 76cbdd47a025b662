// Stand-in for Google Mobile Ads' AdMobAdapter (play-services-ads): only the class the AdMob network
// extras of an AdRequest are keyed by.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
