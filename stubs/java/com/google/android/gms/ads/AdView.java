// Stand-in for Google Mobile Ads' banner AdView (play-services-ads): an empty FrameLayout for layout
// XML. loadAd reports onAdLoaded on the main looper when the layout gave it an adUnitId attribute,
// and onAdFailedToLoad when it gave none. No ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private static final int ERROR_INVALID_REQUEST = 1;
    private final String adUnitId;
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String id = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("adUnitId".equals(attrs.getAttributeName(i))) {
                id = attrs.getAttributeValue(i);
            }
        }
        adUnitId = id;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd adUnitId=" + adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                adListener.onAdFailedToLoad(ERROR_INVALID_REQUEST);
            } else {
                adListener.onAdLoaded();
            }
        });
    }
}
