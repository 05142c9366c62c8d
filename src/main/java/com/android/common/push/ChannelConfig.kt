/*
 * Holds a notification channel's settings and checks them at construction, then turns them into a
 * platform NotificationChannel. Null vibration or light flags leave the platform defaults as they
 * are.
 */
package com.android.common.push

import android.app.NotificationChannel

data class ChannelConfig(
    val id: String,
    val name: String,
    val importance: ChannelImportance = ChannelImportance.DEFAULT,
    val description: String = "",
    val soundEnabled: Boolean = true,
    val vibrationEnabled: Boolean? = null,
    val enableLights: Boolean? = null,
    val showBadge: Boolean = true,
) {
    /**
     * A blank id or name throws IllegalArgumentException, so no invalid config can exist.
     */
    init { require(id.isNotBlank() && name.isNotBlank()) { "Channel ID and name must not be blank" } }

    internal fun toNotificationChannel(): NotificationChannel =
        NotificationChannel(id, name, importance.value).apply {
            description = this@ChannelConfig.description
            // Clearing the sound is the only way sound is changed, because true keeps the
            // channel's default sound.
            if (!soundEnabled) setSound(null, null)
            vibrationEnabled?.let { enableVibration(it) }
            // Null leaves the platform's light default unchanged too.
            this@ChannelConfig.enableLights?.let { enableLights(it) }
            setShowBadge(showBadge)
        }
}
