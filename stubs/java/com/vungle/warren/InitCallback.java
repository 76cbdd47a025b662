// Stand-in for Vungle's InitCallback (vungle publisher SDK): the result of Vungle.init.
package com.vungle.warren;

public interface InitCallback {

    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
