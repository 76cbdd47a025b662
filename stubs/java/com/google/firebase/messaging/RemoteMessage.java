// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a received push
// message; its callers read only the sender.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final String from;

    public RemoteMessage(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }
}
