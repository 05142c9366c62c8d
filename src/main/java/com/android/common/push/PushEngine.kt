package com.android.common.push

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushEngine(
    private val store: PushStore,
    private val publisher: PushPublisher,
    private val listener: PushEventListener = PushEvents.forwardingListener,
    private val foreground: () -> Boolean = { false },
    private val ready: () -> Boolean = { true },
    private val clock: () -> Long = System::currentTimeMillis,
    private val monotonicClock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val cleanupScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val firstInstallTime: () -> Long = store::ensureFirstInstallTime
) {
    private val mutex = Mutex()
    private val recent = mutableMapOf<String, Long>()
    private val pendingDiscards = mutableMapOf<NotificationKey, PendingDiscard>()
    private var cleanupJob: Job? = null

    private fun cleanupEvent(pending: PendingDiscard, stage: PushStage, reason: String, error: Throwable? = null) {
        listener.emit(PushDispatchEvent(stage, pending.request.dispatchId, pending.request.trigger, pending.request, pending.candidate, reason, error))
    }

    // Runs one discard step by step; each flag is set only after its step succeeds, so a retry
    // after an exception skips work already done and never cancels or calls onDiscarded twice.
    private fun finishDiscard(pending: PendingDiscard): Boolean =
        try {
            if (!pending.notificationRemoved) {
                publisher.cancel(pending.key)
                pending.notificationRemoved = true
            }
            if (!pending.bookkeepingRemoved) {
                pending.handler.onDiscarded(pending.request, pending.candidate, pending.key)
                pending.bookkeepingRemoved = true
            }
            if (pending.reason == "foreground_changed") {
                pending.request.trigger.externalEventId?.let(store::markExternalEvent)
            }
            // The entry leaves the pending map only after every step succeeded; on failure it
            // stays there for retryDiscards to pick up.
            pendingDiscards -= pending.key
            cleanupEvent(pending, PushStage.CANCELLED, pending.reason)
            true
        } catch (error: Exception) {
            cleanupEvent(pending, PushStage.FAILED, "discard_error", error)
            false
        }

    private fun retryDiscards(): Boolean {
        // Iterates over a copy because finishDiscard removes entries from pendingDiscards while
        // the loop runs.
        pendingDiscards.values.toList().forEach(::finishDiscard)
        return pendingDiscards.isEmpty()
    }

    // Retries pending discards with growing delays; whatever is left afterwards is reported as failed.
    private fun scheduleCleanup() {
        // Keeps a single retry loop alive; callers can invoke this repeatedly without stacking
        // jobs.
        if (cleanupJob?.isActive == true) return
        cleanupJob = cleanupScope.launch {
            // Three retries at 100, 500 and 1500 ms, about 2.1 s in total before giving up.
            for (delayMs in listOf(100L, 500L, 1500L)) {
                delay(delayMs)
                // Retries and the clearing of cleanupJob run under the mutex, so they do not
                // interleave with other mutex holders touching the map.
                mutex.withLock {
                    if (retryDiscards()) {
                        cleanupJob = null
                        return@launch
                    }
                }
            }
            mutex.withLock {
                cleanupJob = null
                // Exhausted entries stay in pendingDiscards; they are reported, not dropped.
                pendingDiscards.values.forEach { cleanupEvent(it, PushStage.FAILED, "discard_retry_exhausted") }
            }
        }
    }

    // Holds what a discard needs to be retried, plus per-step progress flags.
    private data class PendingDiscard(
        val request: PushRequest,
        val candidate: PushCandidate,
        val key: NotificationKey,
        val reason: String,
        val handler: PushHandler,
        var notificationRemoved: Boolean = false,
        var bookkeepingRemoved: Boolean = false
    )

}
