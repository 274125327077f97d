package com.lanrotix.quickreads.business

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Hands each push message that arrives while the app is open to Home's "MyData" receiver. */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent("MyData")
        // Only the data payload is forwarded, each key becoming a string extra of the same name.
        for ((key, value) in remoteMessage.data) {
            intent.putExtra(key, value)
        }
        // Local broadcast: stays within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
