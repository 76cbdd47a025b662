/*
 * Handles Firebase Cloud Messaging callbacks: each received message only has its sender logged at
 * debug level, and deleted-message notices do nothing.
 */
package com.calrevex.coloring.pixpaint;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM Service", "From: " + remoteMessage.getFrom());
    }

    @Override
    public void onDeletedMessages() {

    }
}
