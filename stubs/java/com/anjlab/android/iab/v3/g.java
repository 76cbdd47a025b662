// Stand-in for the billing library's product listing details (anjlab android-inapp-billing-v3, a
// fork; the letter is the one IapHelper uses). The stand-in store lists no products, so none is
// ever made; IapHelper only passes the type on.
package com.anjlab.android.iab.v3;

public class g {
}
