// Stand-in for Google Play services' null check (common.internal, under the letter its callers
// use): a(ref) returns ref, or throws NullPointerException when it is null.
package com.google.android.gms.common.internal;

public final class ac {

    private ac() {
    }

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
