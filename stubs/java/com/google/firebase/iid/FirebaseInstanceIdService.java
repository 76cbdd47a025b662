// Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid): an android.app.Service whose
// onTokenRefresh the app overrides. No server refreshes the token here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
