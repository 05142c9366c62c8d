/*
 * Optional foreground and background callbacks, each given the current time in milliseconds.
 */
package com.android.common.push

interface PushLifecycleListener {
    fun onForeground(nowMillis: Long) = Unit
    fun onBackground(nowMillis: Long) = Unit
}
