/*
 * Maps each importance level onto its NotificationManager constant, which is visible only inside
 * the module.
 */
package com.android.common.push

import android.app.NotificationManager

enum class ChannelImportance(internal val value: Int) {
    MIN(NotificationManager.IMPORTANCE_MIN),
    LOW(NotificationManager.IMPORTANCE_LOW),
    DEFAULT(NotificationManager.IMPORTANCE_DEFAULT),
    HIGH(NotificationManager.IMPORTANCE_HIGH),
}
