/*
 * Single-method callback for events; NONE ignores every event it receives.
 */
package com.android.common.push

fun interface PushEventListener {
    fun onEvent(event: PushEvent)

    companion object {
        val NONE: PushEventListener = PushEventListener { }
    }
}
