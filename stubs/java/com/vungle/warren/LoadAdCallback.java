// Stand-in for Vungle's LoadAdCallback (vungle publisher SDK): the result of Vungle.loadAd.
package com.vungle.warren;

public interface LoadAdCallback {

    void onAdLoad(String placementId);

    void onError(String placementId, Throwable throwable);
}
