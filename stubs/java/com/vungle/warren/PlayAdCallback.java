// Stand-in for Vungle's PlayAdCallback (vungle publisher SDK): what Vungle.playAd reports.
package com.vungle.warren;

public interface PlayAdCallback {

    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onError(String placementId, Throwable throwable);
}
