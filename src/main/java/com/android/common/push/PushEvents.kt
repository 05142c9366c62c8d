/*
 * Global holder of one volatile listener; emit sends each event to the current listener and
 * ignores its exceptions, and forwardingListener passes events into emit.
 */
package com.android.common.push

object PushEvents {
    @Volatile
    private var listener: PushEventListener = PushEventListener.NONE

    val forwardingListener: PushEventListener = PushEventListener(::emit)

    fun setListener(listener: PushEventListener) {
        this.listener = listener
    }

    fun emit(event: PushEvent) {
        listener.emit(event)
    }
}
