/*
 * Wraps the purchase client held in `bp` in RxJava Observables, for one activity at a time.
 * initWithActivity releases the previous activity's client, creates fresh subjects and builds a
 * new client that reports back to this singleton, and onDestroy frees them again. Each query or
 * purchase first waits on getInitObservable, which lets a flow continue only on a true readiness
 * value. A purchase records the pending type and sku in `one`, starts the flow, then switches to
 * transactionDetailsPublishSubject. The onProductPurchased and onBillingError callbacks feed that
 * subject with TransactionResult values and clear `one`. Only init and destroy lock on One; the
 * other members touch the shared fields without a lock.
 */
package com.fennozo.iaphelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.anjlab.android.iab.v3.c;
import com.fennozo.iaphelper.analytics.IapEventLogger;
import com.fennozo.iaphelper.bean.PayType;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.ObservableSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Enum Singleton
 */
@SuppressLint("StaticFieldLeak")
public enum IapHelper implements c.b {
    One;

    /**
     * Prefix of every payload; onCreatePayload appends a random number to it.
     */
    private static final String IAP_PAYLOAD_BASE = "as89:aaa";

    /**
     * One generator shared by every payload, created once with the enum.
     */
    private static final SecureRandom PAYLOAD_RANDOM = new SecureRandom();

    private c bp;

    /**
     * Volatile because getActivity reads it without the lock that init and destroy hold when
     * writing it.
     */
    private volatile Activity activity;
    /**
     * Pending flow as (PayType, sku), set just before each purchase launch. onProductPurchased
     * reads it to choose the consume or subscription path, and each callback, as well as
     * onDestroy, sets it back to null.
     */
    private Pair<PayType, String> one;
    private String mIapPayloadString;
    /**
     * PublishSubject does not replay, so a subscriber sees only results pushed after it
     * subscribed; replaced on each init and nulled on destroy.
     */
    private PublishSubject<IapHelper.TransactionResult> transactionDetailsPublishSubject = PublishSubject.create();
    private PublishSubject<Boolean> booleanPublishSubject = PublishSubject.create();


    IapHelper() {
        mIapPayloadString = "";
    }

    public boolean isIapAvaiable(Context context) {
        return c.a(context);
    }

    /**
     * With a null activity, only checkNull runs and the current client is kept. Otherwise
     * onDestroy(this.activity) always matches the held activity and releases its client first. The
     * new subjects also cut off anyone still subscribed to the old ones.
     */
    public void initWithActivity(Activity activity, String iapPublicKey) {
        synchronized (One) {
            if (activity != null) {
                onDestroy(this.activity);
                this.activity = activity;
                this.booleanPublishSubject = PublishSubject.create();
                this.transactionDetailsPublishSubject = PublishSubject.create();
                this.bp = new c(activity, iapPublicKey, this);
            }
            checkNull();
        }
    }

    /**
     * Recreates subjects that onDestroy set to null, so later subscribers and callbacks have one
     * to use.
     */
    private void checkNull() {
        if (booleanPublishSubject == null) {
            booleanPublishSubject = PublishSubject.create();
        }
        if (transactionDetailsPublishSubject == null) {
            transactionDetailsPublishSubject = PublishSubject.create();
        }
    }

    /**
     * Returns false when there is no client; otherwise the client's answer is passed through
     * unchanged.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return this.bp != null && this.bp.a(requestCode, resultCode, data);
    }

    /**
     * Acts only for the activity currently held. After init(A), init(B), a late onDestroy(A) does
     * nothing and B's client survives.
     */
    public void onDestroy(Activity activity) {
        synchronized (One) {
            if (this.activity == activity) {
                if (bp != null) {
                    bp.c();
                }
                bp = null;
                one = null;
                this.activity = null;
                this.booleanPublishSubject = null;
                this.transactionDetailsPublishSubject = null;
            }
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Without a billing client, Observable.empty() is returned and nothing below runs.
     */
    private Observable<Boolean> getInitObservable() {
        if (bp == null) {
            return Observable.empty();
        }
        checkNull();
        // 只放行初始化成功的信号
        return this.booleanPublishSubject.startWith(bp.d()).filter(new Predicate() {
            @Override
            public boolean test(Object o) throws Exception {
                return isReady((Boolean) o);
            }

            public boolean isReady(Boolean success) {
                return success;
            }
        });
    }

    public Observable<IapHelper.TransactionResult> purchase(final String sku) {
        // Each value that passes the filter launches a flow; flatMap then relays the shared result
        // subject, so with a client the observable never completes on its own.
        return getInitObservable().doOnNext(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                startPurchase((Boolean) o);
            }

            public void startPurchase(Boolean success) {
                // Set before launching so that onProductPurchased takes the BUY path and consumes
                // the item.
                one = new Pair(PayType.BUY, sku);
                bp.a(activity, sku, onCreatePayload());
            }
        }).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return resultSubject((Boolean) o);
            }

            public ObservableSource<IapHelper.TransactionResult> resultSubject(Boolean success) {
                return transactionDetailsPublishSubject;
            }
        });
    }

    public Observable<IapHelper.TransactionResult> updateSubscribe(final String sku, final List<String> skus) {
        return getInitObservable().doOnNext(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                startPurchase((Boolean) o);
            }

            public void startPurchase(Boolean success) {
                // Records PayType.SUB after setList(skus) alongside the new sku;
                // onProductPurchased then emits success without consuming.
                one = new Pair(PayType.SUB.setList(skus), sku);
                bp.a(activity, skus, sku, onCreatePayload());
            }
        }).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return resultSubject((Boolean) o);
            }

            public ObservableSource<IapHelper.TransactionResult> resultSubject(Boolean success) {
                return transactionDetailsPublishSubject;
            }
        });
    }

    public Observable<IapHelper.TransactionResult> subscribe(String sku) {
        // Passes a null list, so bp.a receives null for it.
        return updateSubscribe(sku, null);
    }

    public Observable<com.anjlab.android.iab.v3.g> getSubscribeptionDefails(final String sku) {
        // Runs bp.d(sku) once for each readiness value that passes the filter.
        return getInitObservable().map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return fetchDetails((Boolean) o);
            }

            public com.anjlab.android.iab.v3.g fetchDetails(Boolean success) {
                return bp.d(sku);
            }
        });
    }

    public Observable<com.anjlab.android.iab.v3.h> getTransactionDetails(final String sku, final boolean cached) {
        return this.getInitObservable().map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return fetchTransaction((Boolean) o);
            }

            public com.anjlab.android.iab.v3.h fetchTransaction(Boolean success) {
                bp.f();
                // cached chooses bp.f(sku) over bp.e(sku); either result then goes through the
                // filter below.
                return cached ? bp.f(sku) : bp.e(sku);
            }
        }).filter(new Predicate() {
            @Override
            public boolean test(Object o) throws Exception {
                return hasSku((com.anjlab.android.iab.v3.h) o);
            }

            public boolean hasSku(com.anjlab.android.iab.v3.h details) {
                // Drops null results and those whose details.e.a.c differs from sku, so the
                // observable may emit nothing.
                return details == null ? false : details.e.a.c != null && details.e.a.c.equals(sku);
            }
        });
    }

    public Observable<List<com.anjlab.android.iab.v3.h>> getSubscriptionDetails(final List<String> skus) {
        return this.getInitObservable().map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return fetchSubscriptionDetails((Boolean) o);
            }

            public List<com.anjlab.android.iab.v3.h> fetchSubscriptionDetails(Boolean success) {
                bp.f();
                return bp.a(skus);
            }
        });
    }

    /**
     * Synchronous variant: returns null at once, instead of waiting, when there is no client or
     * bp.d() is false.
     */
    public List<com.anjlab.android.iab.v3.h> getSubscriptionDetailsDirectly(List<String> skus) {
        if (this.bp != null && bp.d()) {
            this.bp.f();
            return this.bp.a(skus);
        } else {
            return null;
        }
    }


    /**
     * Overloads the String version above; an ArrayList argument selects this one and maps the
     * whole list through bp.a.
     */
    public Observable<List<com.anjlab.android.iab.v3.g>> getSubscribeptionDefails(final ArrayList<String> skus) {
        return this.getInitObservable().map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return fetchSubscriptionDetails((Boolean) o);
            }

            public List<com.anjlab.android.iab.v3.g> fetchSubscriptionDetails(Boolean success) {
                return bp.a(skus);
            }
        });
    }


    public Observable<List<String>> getOwnedSubscripTion() {
        return getInitObservable().map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return fetchOwnedSubscriptions((Boolean) o);
            }

            public List<String> fetchOwnedSubscriptions(Boolean success) {
                // Calls bp.f() before reading bp.e(), in the same order used by the transaction
                // queries above.
                bp.f();
                return bp.e();
            }
        });
    }

    @Override
    public void onProductPurchased(String productId, com.anjlab.android.iab.v3.h details) {
        if (bp == null) {
            return;
        }
        IapEventLogger.logSku(this.activity, productId);
        if (one != null) {
            if (one.first == PayType.BUY) {
                if (bp.c(productId)) {
                    IapEventLogger.logSkuAttempt(this.activity, productId);
                    this.transactionDetailsPublishSubject.onNext(IapHelper.TransactionResult.builder().setSuccess(true).setDetails(details).build());
                } else {
                    // onFailed stores the message in productId, so a subscriber finds this text
                    // there.
                    this.transactionDetailsPublishSubject.onNext(onFailed("Consume failed!", 7));
                }
            } else if (one.first == PayType.SUB) {
                IapEventLogger.logSkuResult(this.activity, productId);
                this.transactionDetailsPublishSubject.onNext(IapHelper.TransactionResult.builder().setSuccess(true).setDetails(details).build());
            }
        }
        one = null;
    }


    @Override
    public void onBillingError(String productId, int errorCode, Throwable error) {
        IapEventLogger.logPurchaseError(activity, productId, errorCode, error);
        if (errorCode == 7) {
            //若该商品已有购买记录且消耗成功，则按购买成功返回，保证用户下次可继续购买；否则返回失败
            if (!TextUtils.isEmpty(productId)
                    && bp.a(productId)
                    && bp.c(productId)) {
                IapEventLogger.logSkuAttempt(activity, productId);
                bp.f();
                // bp.f() runs before bp.e(productId) so the details returned with the success come
                // after that call.
                this.transactionDetailsPublishSubject.onNext(IapHelper.TransactionResult.builder().setSuccess(true).setDetails(bp.e(productId)).build());
            } else {
                this.transactionDetailsPublishSubject.onNext(onFailed("Consume Failed.", 7));
            }
        } else if (errorCode == 113) {
            // getInitObservable filters false out, so waiting flows neither fail nor proceed on
            // this signal.
            this.booleanPublishSubject.onNext(false);
        } else {
            this.transactionDetailsPublishSubject.onNext(onFailed("Code", errorCode));
        }
        one = null;
    }


    @Override
    public void onBillingInitialized() {
        // Guards against a callback arriving after onDestroy has nulled the subject.
        if (this.booleanPublishSubject != null) {
            this.booleanPublishSubject.onNext(true);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    private String onCreatePayload() {
        // Yields the prefix followed by a number from 0 to 2147483646, since nextInt excludes its
        // bound; each launch overwrites the previous value.
        mIapPayloadString = IAP_PAYLOAD_BASE + PAYLOAD_RANDOM.nextInt(Integer.MAX_VALUE);
        return mIapPayloadString;
    }


    /**
     * Builds a failure result with the message in productId, the code in responseCode and details
     * left null.
     */
    private IapHelper.TransactionResult onFailed(String msg, int code) {
        return IapHelper.TransactionResult.builder().setSuccess(false).setProductId(msg).setResponseCode(code).build();
    }

    /**
     * Success results carry details; failures from onFailed carry a message in productId and a
     * code in responseCode. The fields stay public and mutable after build.
     */
    public static class TransactionResult {
        public com.anjlab.android.iab.v3.h details;
        public String productId;
        public int responseCode;
        public boolean success;

        private TransactionResult(Builder builder) {
            this.details = builder.details;
            this.productId = builder.productId;
            this.responseCode = builder.responseCode;
            this.success = builder.success;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Unset fields keep their defaults (null, 0, false); build copies the current values into
         * a new TransactionResult, so one builder can produce several results.
         */
        public static final class Builder {
            private com.anjlab.android.iab.v3.h details;
            private String productId;
            private int responseCode;
            private boolean success;

            private Builder() {
            }

            public Builder setDetails(com.anjlab.android.iab.v3.h val) {
                details = val;
                return this;
            }

            public Builder setProductId(String val) {
                productId = val;
                return this;
            }

            public Builder setResponseCode(int val) {
                responseCode = val;
                return this;
            }

            public Builder setSuccess(boolean val) {
                success = val;
                return this;
            }

            public IapHelper.TransactionResult build() {
                return new IapHelper.TransactionResult(this);
            }
        }
    }




}
