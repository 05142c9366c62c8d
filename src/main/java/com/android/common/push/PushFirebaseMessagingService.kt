/*
 * Receives Firebase callbacks, passing each refreshed token to PushTokens tagged REFRESH and each
 * incoming message to PushRuntime.receive.
 */
package com.android.common.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushTokens.accept(applicationContext, token, TokenSource.REFRESH)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushRuntime.receive(message)
    }
}
