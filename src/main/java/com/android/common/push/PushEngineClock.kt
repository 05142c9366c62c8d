/*
 * Supplies the current wall-clock time in milliseconds since the epoch.
 */
package com.android.common.push

private object PushEngineClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
