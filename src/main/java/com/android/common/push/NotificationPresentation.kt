package com.android.common.push

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Details used to render a notification. */
data class NotificationPresentation(
    val channelId: String,
    val smallIcon: Int,
    val title: CharSequence = "",
    val text: CharSequence = "",
    val views: NotificationViews = NotificationViews(),
    val openIntent: Intent? = null,
    val color: Int? = null,
    val category: String = Notification.CATEGORY_REMINDER,
    val visibility: Int = NotificationCompat.VISIBILITY_PRIVATE,
    val priority: Int = NotificationCompat.PRIORITY_DEFAULT,
    val autoCancel: Boolean = true,
    val onlyAlertOnce: Boolean = false,
    val ongoing: Boolean = false,
    val badgeNumber: Int? = null,
    val silent: Boolean = false,
)
