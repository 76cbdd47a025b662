// Stand-in for Firebase's event handler (com.google.firebase.events, under the letters its callers
// use): a(event) handles one event.
package com.google.firebase.a;

public interface b<T> {

    void a(a_2<T> event);
}
