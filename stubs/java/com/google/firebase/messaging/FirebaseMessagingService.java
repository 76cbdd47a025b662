// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): an
// android.app.Service whose message callbacks the app overrides. No push service feeds it here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
