/*
 * Defines the contract for posting and cancelling rendered notifications, plus a check that
 * combines the Android 13+ POST_NOTIFICATIONS permission with the app-level enabled switch; below
 * Android 13 only the switch counts.
 */
package com.android.common.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Publishes already-rendered notifications.
 */
interface PushPublisher {
    fun isAllowed(): Boolean = true

    /**
     * The default returns null for every presentation.
     */
    fun blockedReason(presentation: NotificationPresentation): String? = null

    /**
     * Returns the key that cancel later takes.
     */
    fun post(
        request: PushRequest,
        candidate: PushCandidate,
        presentation: NotificationPresentation,
    ): NotificationKey

    fun cancel(key: NotificationKey)
}

/** Checks the runtime permission and the app's notification enabled state together. */
fun notificationsAllowed(context: Context): Boolean =
    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED) &&
        NotificationManagerCompat.from(context).areNotificationsEnabled()
