// Stand-in for Firebase's event (com.google.firebase.events, under the letters its callers use):
// an event of a type; a() is the type the bus dispatches it by.
package com.google.firebase.a;

public final class a_2<T> {
    private final Class<T> type;

    public a_2(Class<T> type) {
        this.type = type;
    }

    public Class<T> a() {
        return type;
    }
}
