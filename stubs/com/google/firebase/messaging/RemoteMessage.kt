// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which no
// registry here serves: the message id and data, as this project reads them.
package com.google.firebase.messaging

class RemoteMessage(
    val messageId: String?,
    val data: Map<String, String>,
)
