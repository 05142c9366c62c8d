/*
 * Runs a repeating suspend callback for each bound owner, driven by that owner's policy flow. Each
 * policy emission restarts the owner's loop, so the delay starts over. Tick errors go to onError
 * and ticking continues.
 */
package com.android.common.push

import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Timer whose enabled state and interval are supplied per owner as a flow of policies.
 */
public class ServicePushTimer(
    private val scope: CoroutineScope,
    private val onTick: suspend () -> Unit,
    private val onError: (Throwable) -> Unit = {},
) {
    private data class Binding(val policies: Flow<ServiceTimerPolicy?>, val job: Job)

    // Keyed by reference identity, so distinct but equal owners get separate timers.
    private val bindings = IdentityHashMap<Any, Binding>()

    /** Starts, replaces, or stops the timer; supply null to unbind. */
    public fun bind(owner: Any, policies: Flow<ServiceTimerPolicy?>?) {
        if (policies == null) {
            unbind(owner)
            return
        }
        val existing = bindings[owner]
        /**
         * Rebinding the same live flow instance is a no-op, so the pending delay is kept.
         */
        if (existing?.policies === policies && existing.job.isActive) return
        unbind(owner)
        val job = scope.launch {
            policies.collectLatest { policy ->
                // A null policy stops ticking, as a disabled one does.
                if (policy == null || !policy.enabled) return@collectLatest
                while (isActive) {
                    // The first tick comes one full interval after the policy arrives, e.g. 15
                    // minutes by default.
                    delay(policy.interval.inWholeMilliseconds)
                    try {
                        onTick()
                    } catch (cancellation: CancellationException) {
                        // Rethrown so cancellation from unbind or a newer policy stops the loop.
                        throw cancellation
                    } catch (error: Exception) {
                        // runCatching keeps a throwing onError from ending the loop.
                        runCatching { onError(error) }
                    }
                }
            }
        }
        bindings[owner] = Binding(policies, job)
    }

    public fun unbind(owner: Any): Unit = bindings.remove(owner)?.job?.cancel() ?: Unit
}
