/*
 * Receives Firebase instance-ID token refreshes, reads the current token from FirebaseInstanceId,
 * writes it to the debug log and passes it to sendTokenToServer.
 */
package com.calrevex.coloring.pixpaint;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseIDService", "Refreshed token: " + refreshedToken);
        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String refreshedToken) {

    }
}
