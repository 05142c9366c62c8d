package com.android.common.push

import android.widget.RemoteViews

/** Optional custom layouts. */
data class NotificationViews(
    val collapsed: RemoteViews? = null,
    val expanded: RemoteViews? = null,
    val headsUp: RemoteViews? = null,
)
