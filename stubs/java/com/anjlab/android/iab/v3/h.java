// Stand-in for the billing library's transaction details (anjlab android-inapp-billing-v3, a fork;
// letters as IapHelper uses them): e.a.c is the product id of an owned purchase.
package com.anjlab.android.iab.v3;

public class h {
    public final Info e;

    public h(String productId) {
        e = new Info(new Data(productId));
    }

    public static class Info {
        public final Data a;

        Info(Data a) {
            this.a = a;
        }
    }

    public static class Data {
        public final String c;

        Data(String c) {
            this.c = c;
        }
    }
}
