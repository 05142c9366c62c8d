// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
// which no registry here serves. As the real service does, it takes a message or a new token handed
// to it by an intent and calls onMessageReceived / onNewToken on a worker thread.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
    private val worker = Executors.newSingleThreadExecutor()

    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        worker.execute {
            try {
                if (intent?.action == ACTION_NEW_TOKEN) {
                    intent.getStringExtra(EXTRA_TOKEN)?.let(::onNewToken)
                } else if (extras != null) {
                    // Unlike the real RemoteMessage, from, message_type and collapse_key stay in
                    // data here.
                    val data = extras.keySet()
                        .filterNot { it.startsWith("google.") || it.startsWith("gcm.") }
                        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
                        .toMap()
                    onMessageReceived(RemoteMessage(extras.getString(EXTRA_MESSAGE_ID), data))
                }
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_MESSAGE_ID = "google.message_id"
    }
}
