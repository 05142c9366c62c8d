package com.android.common.push.demo

/**
 * Decides whether one manual-send callback may publish UI.
 *
 * All state changes are synchronized so that arming, foregrounding and
 * background delivery are seen atomically.
 */
class DemoManualSendGate {
    /**
     * Incremented on every arm, so each manual send gets a token no earlier callback can match.
     */
    private var generation = 0L
    private var pending: Long? = null
    private val suppressed = mutableSetOf<String>()

    /** A new manual send replaces the previous callback generation. */
    @Synchronized
    fun arm(): Long {
        generation += 1L
        pending = generation
        return generation
    }

    /** Retire [token] only if it still owns this gate. */
    @Synchronized
    fun finish(token: Long) {
        // A stale token from a replaced send leaves the newer pending generation untouched.
        if (pending == token) pending = null
    }

    /** Invalidate before restoring a foreground receiver. */
    @Synchronized
    fun foreground() {
        pending = null
    }

    /**
     * If a manual send is still pending, mark [dispatchId] as suppressed and
     * retire the pending token.
     */
    @Synchronized
    fun backgroundTriggered(dispatchId: String) {
        // Without a pending manual send the background delivery is ordinary and nothing is
        // suppressed.
        if (pending == null) return
        suppressed += dispatchId
        pending = null
    }

    /** Check whether a foreground result already has its notification twin. */
    @Synchronized
    fun suppresses(dispatchId: String) = dispatchId in suppressed

    /** Release the fact once its UI operation has completed. */
    @Synchronized
    fun completed(dispatchId: String) {
        // Removing an id that was never suppressed is a no-op.
        suppressed -= dispatchId
    }
}
