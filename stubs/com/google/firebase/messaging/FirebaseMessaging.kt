// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which no
// registry here serves: only getInstance() and token, as this project calls them.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    // A token of the stand-in's own making, issued once per process and kept.
    private val issued = "local-${UUID.randomUUID()}"

    val token: Task<String>
        get() = Tasks.forResult(issued)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
