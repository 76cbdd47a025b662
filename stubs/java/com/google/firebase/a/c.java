// Stand-in for Firebase's event publisher (com.google.firebase.events, under the letters its callers
// use): a(event) publishes one event.
package com.google.firebase.a;

public interface c {

    void a(a_2<?> event);
}
