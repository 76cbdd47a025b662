// Stand-in for AppLovin's AppLovinSdk (applovin-sdk): records that the SDK was started. The app
// gives AppLovin no ad id, so its incentivized ads load once the SDK is started and fail before.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinSdk {
    private static boolean initialized;

    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
        Log.d("AppLovinSdk", "initializeSdk");
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
