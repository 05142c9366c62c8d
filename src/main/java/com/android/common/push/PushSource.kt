/*
 * Names what started a push attempt; PushTrigger carries one.
 */
package com.android.common.push

enum class PushSource {
    APP_BACKGROUND,
    DEVICE_UNLOCK,
    PERIODIC_WORK,
    SERVICE_TIMER,
    FCM,
    MANUAL,
}
