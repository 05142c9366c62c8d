/*
 * Runs a block, reports any non-cancellation exception it throws as a PushConfigEvent through
 * PushEvents.emit, and rethrows it. Nested guard calls on one thread share an Attempt through a
 * thread-local Frame, so an exception that passes out through several guards is emitted once, with
 * the innermost guard's context.
 */
package com.android.common.push

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException

internal object PushConfigEvents {
    private val current = ThreadLocal<Frame?>()

    fun <T> guard(
        context: PushConfigContext,
        block: () -> T,
    ): T {
        val parent = current.get()
        // Only an outermost guard creates an Attempt, so one report set spans the whole nested
        // call.
        val attempt = parent?.attempt ?: Attempt()
        // Missing keys, audience and source are inherited from the enclosing guard.
        val context =
            context.copy(
                parameterKeys =
                    context.parameterKeys.ifEmpty { parent?.context?.parameterKeys.orEmpty() }.toList(),
                audience = context.audience ?: parent?.context?.audience,
                source = context.source ?: parent?.context?.source,
            )
        current.set(Frame(context, attempt))
        try {
            return block()
        } catch (cancelled: CancellationException) {
            // Cancellation passes through without being reported.
            throw cancelled
        } catch (error: Exception) {
            // Each exception is reported once per attempt, and never while already emitting.
            if (!attempt.emitting && attempt.reported.add(error)) {
                attempt.emitting = true
                // The finally clears the flag even if emit throws.
                try {
                    PushEvents.emit(PushConfigEvent(context, error))
                } finally {
                    attempt.emitting = false
                }
            }
            throw error
        } finally {
            // The outermost guard removes the entry instead of leaving a stale frame on the
            // thread.
            if (parent == null) {
                current.remove()
            } else {
                current.set(parent)
            }
        }
    }

    private class Frame(val context: PushConfigContext, val attempt: Attempt)

    private class Attempt {
        /**
         * An identity set treats two distinct but equal exceptions as separate reports.
         */
        val reported: MutableSet<Exception> =
            Collections.newSetFromMap(IdentityHashMap<Exception, Boolean>())
        var emitting: Boolean = false
    }
}
