/*
 * Keeps one process-wide token. initialize seeds the registry from the token cached in shared
 * preferences, then asks Firebase Messaging for a fresh one. Each fetched token is saved trimmed
 * and handed to the registry, which notifies listeners. Fetch errors go to listeners' onError,
 * whether they are thrown during setup or reported by the task.
 */
package com.android.common.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

object PushTokens {
    private const val PREFS = "push_core_fcm"
    private val registry = PushTokenRegistry()

    val current: PushToken?
        get() = registry.current

    fun addListener(listener: PushTokenListener, replayCurrent: Boolean = true) {
        registry.addListener(listener, replayCurrent)
    }

    fun removeListener(listener: PushTokenListener) {
        registry.removeListener(listener)
    }

    internal fun initialize(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("token", null)
            ?.let { value ->
                if (current == null) registry.accept(PushToken(value, TokenSource.CACHED))
            }
        refresh(context)
    }

    fun refresh(context: Context) {
        // Catches exceptions thrown while obtaining the instance or attaching listeners, not only
        // task failures.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { value -> accept(context, value, TokenSource.INITIAL) }
                .addOnFailureListener { error -> registry.failed(error) }
        }.onFailure(registry::failed)
    }

    internal fun accept(context: Context, value: String, source: TokenSource) {
        if (value.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("token", value.trim())
            .apply()
        // Passes the untrimmed value; the registry trims it before storing.
        registry.accept(PushToken(value, source))
    }
}
