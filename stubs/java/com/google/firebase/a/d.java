// Stand-in for Firebase's event subscriber (com.google.firebase.events, under the letters its
// callers use): handlers subscribe and unsubscribe by event class, on a given executor or the
// bus's own.
package com.google.firebase.a;

import java.util.concurrent.Executor;

public interface d {

    <T> void a(Class<T> type, Executor executor, b<? super T> handler);

    <T> void a(Class<T> type, b<? super T> handler);

    <T> void b(Class<T> type, b<? super T> handler);
}
