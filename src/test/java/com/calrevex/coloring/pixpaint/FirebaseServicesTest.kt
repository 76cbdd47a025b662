/*
 * Checks that the two Firebase services declared in the manifest log what they receive. Each
 * service is found through the package manager by its intent action and built with Robolectric.
 * The test then calls the service's callback and reads back the log for that service's tag. A
 * message must log its sender, and a token refresh must log the current instance ID token.
 */
package com.calrevex.coloring.pixpaint

import android.app.Service
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseServicesTest {
    /** The service the manifest declares for the Firebase action, started as the system would. */
    private fun service(action: String): Service {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits the query to this app, so single() fails the test if the manifest
        // declares no service, or more than one, for the action.
        val found = app.packageManager.queryIntentServices(Intent(action).setPackage(app.packageName), 0)
        val type = Class.forName(found.single().serviceInfo.name).asSubclass(Service::class.java)
        return Robolectric.buildService(type).create().get()
    }

    @Test
    fun aMessageLogsItsSenderAndATokenRefreshLogsTheToken() {
        (service("com.google.firebase.MESSAGING_EVENT") as MyFirebaseMessagingService).onMessageReceived(RemoteMessage("sender-7"))
        assertEquals(listOf("From: sender-7"), ShadowLog.getLogsForTag("FCM Service").map { it.msg })
        (service("com.google.firebase.INSTANCE_ID_EVENT") as FirebaseIDService).onTokenRefresh()
        assertEquals(listOf("Refreshed token: " + FirebaseInstanceId.getInstance().token),
                ShadowLog.getLogsForTag("FirebaseIDService").map { it.msg })
    }
}
