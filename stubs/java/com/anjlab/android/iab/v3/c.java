// Stand-in for the billing client (anjlab android-inapp-billing-v3, a fork), under the letters its
// caller IapHelper uses. It answers unpaid: it reports initialised, owns nothing, and every purchase
// and subscription ends in onBillingError. Only tests set `paid`; then purchases succeed and are kept
// in the app's shared preferences (the stand-in's store). No billing service is contacted.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class c {
    /** Set by tests alone; false (unpaid) by default, and the stand-in never changes it. */
    public static boolean paid = false;

    private static final int ERROR_DECLINED = 1;
    private static final String PRODUCTS = "products";
    private static final String SUBSCRIPTIONS = "subscriptions";

    public interface b {
        void onProductPurchased(String productId, h details);

        void onPurchaseHistoryRestored();

        void onBillingError(String productId, int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences store;
    private final b callback;
    private final Set<String> products = new HashSet<>();
    private final Set<String> subscriptions = new HashSet<>();
    private boolean initialized;

    public c(Context context, String licenseKey, b callback) {
        this.store = context.getApplicationContext().getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
        this.callback = callback;
        handler.post(() -> {
            initialized = true;
            f();
            callback.onBillingInitialized();
        });
    }

    /** The stand-in's billing service is always there. */
    public static boolean a(Context context) {
        return true;
    }

    /** The stand-in opens no purchase screen, so no activity result is its own. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void c() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean d() {
        return initialized;
    }

    public void a(Activity activity, String productId, String payload) {
        order(PRODUCTS, productId, null);
    }

    public void a(Activity activity, List<String> oldProductIds, String productId, String payload) {
        order(SUBSCRIPTIONS, productId, oldProductIds);
    }

    private void order(final String kind, final String productId, final List<String> replaced) {
        handler.post(() -> {
            if (!paid) {
                callback.onBillingError(productId, ERROR_DECLINED, new Exception("declined: unpaid"));
                return;
            }
            Set<String> owned = new HashSet<>(store.getStringSet(kind, Collections.<String>emptySet()));
            if (replaced != null) {
                owned.removeAll(replaced);
            }
            owned.add(productId);
            store.edit().putStringSet(kind, owned).apply();
            f();
            callback.onProductPurchased(productId, new h(productId));
        });
    }

    /** Reloads the owned products and subscriptions from the store. */
    public void f() {
        products.clear();
        products.addAll(store.getStringSet(PRODUCTS, Collections.<String>emptySet()));
        subscriptions.clear();
        subscriptions.addAll(store.getStringSet(SUBSCRIPTIONS, Collections.<String>emptySet()));
    }

    public List<String> e() {
        return new ArrayList<>(subscriptions);
    }

    public boolean a(String productId) {
        return products.contains(productId);
    }

    /** Consumes an owned product; false when it is not owned. */
    public boolean c(String productId) {
        if (!products.remove(productId)) {
            return false;
        }
        store.edit().putStringSet(PRODUCTS, new HashSet<>(products)).apply();
        return true;
    }

    /** Purchase details of an owned product, else null. */
    public h e(String productId) {
        return products.contains(productId) ? new h(productId) : null;
    }

    /** Details of an owned subscription, else null. */
    public h f(String productId) {
        return subscriptions.contains(productId) ? new h(productId) : null;
    }

    public List<h> a(List<String> productIds) {
        List<h> details = new ArrayList<>();
        for (String productId : productIds) {
            if (subscriptions.contains(productId)) {
                details.add(new h(productId));
            }
        }
        return details;
    }

    /** Listing details: the stand-in store lists no products. */
    public g d(String productId) {
        return null;
    }

    public List<g> a(ArrayList<String> productIds) {
        return new ArrayList<>();
    }
}
