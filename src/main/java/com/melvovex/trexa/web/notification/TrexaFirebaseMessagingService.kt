package com.melvovex.trexa.web.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives push messages and hands each one to NotificationUtils, which stores its data and posts
 * the notification.
 */
class TrexaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotificationUtils(applicationContext).handleFromForeground(remoteMessage)
    }
}
