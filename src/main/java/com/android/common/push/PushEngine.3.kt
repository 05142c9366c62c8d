package com.android.common.push

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal class PushEngine(
    private val context: Context,
    private val store: PushStore,
    registry: PushHandlerRegistry,
    private val listener: PushEventListener,
    private val clock: () -> Long,
    private val eventIdFactory: () -> String,
    private val dispatchStore: PushDispatchStore,
) {
    /**
     * Every engine built this way gets its own new PushHandlerRegistry.
     */
    constructor(
        context: Context,
        clock: () -> Long = { System.currentTimeMillis() },
        store: PushStore = SharedPreferencesPushStore(context),
        listener: PushEventListener = PushEventListener {},
        eventIdFactory: () -> String = { UUID.randomUUID().toString() },
        dispatchStore: PushDispatchStore = SharedPreferencesPushDispatchStore(context),
    ) : this(
        context = context,
        store = store,
        registry = PushHandlerRegistry(),
        listener = listener,
        clock = clock,
        eventIdFactory = eventIdFactory,
        dispatchStore = dispatchStore,
    )

    /**
     * The lock is held around reads and writes of recent and pendingDiscards in
     * clearDeliveryRecords.
     */
    private val mutex = Mutex()
    private val recent = mutableMapOf<String, Long>()
    private val pendingDiscards = mutableMapOf<NotificationKey, PendingDiscard>()

    /**
     * Clears the stored delivery records and the recent-delivery cache.
     *
     * Returns false without clearing while discards are still pending; otherwise returns the
     * store's result.
     */
    suspend fun clearDeliveryRecords(): Boolean = mutex.withLock {
        // A pending discard blocks clearing, so the store and cache are never wiped while a
        // discard is still in flight. The call returns false and leaves both untouched.
        if (pendingDiscards.isNotEmpty()) return@withLock false
        // The cache is emptied only after the store reports success. A failed store clear
        // therefore leaves the cache matching the records that remain.
        store.clear().also { cleared -> if (cleared) recent.clear() }
    }

    private class PendingDiscard(
        val request: PushRequest,
        val candidate: PushCandidate,
        val key: NotificationKey,
        val handler: PushHandler,
        val reason: String,
        var notificationRemoved: Boolean = false,
        var bookkeepingRemoved: Boolean = false,
    )

    private companion object {
        fun emitDispatch(
            engine: PushEngine,
            dispatchId: String,
            trigger: PushTrigger,
            stage: PushStage,
            request: PushRequest? = null,
            candidate: PushCandidate? = null,
            reason: String? = null,
            error: Throwable? = null,
        ) {
            engine.listener.emit(PushDispatchEvent(stage, dispatchId, trigger, request, candidate, reason, error))
        }

        fun skipResult(
            posted: List<String>,
            engine: PushEngine,
            dispatchId: String,
            trigger: PushTrigger,
            reason: String,
        ): PushResult {
            emitDispatch(engine, dispatchId, trigger, PushStage.SKIPPED, reason = reason)
            // The copy keeps the result from changing if the caller's list is modified afterwards.
            return PushResult(posted.toList(), reason)
        }

        fun recordEvent(
            eventRecorded: Ref.BooleanRef,
            trigger: PushTrigger,
            engine: PushEngine,
        ) {
            // The flag makes this a one-time step per dispatch, so repeated calls mark the
            // external event at most once.
            if (eventRecorded.element) return
            trigger.externalEventId?.let { engine.store.markExternalEvent(it) }
            // The flag is set even when externalEventId is null, so later calls also return early.
            eventRecorded.element = true
        }

        fun skippedEvent(
            request: PushRequest,
            candidate: Ref.ObjectRef<PushCandidate?>,
            engine: PushEngine,
            dispatchId: String,
            trigger: PushTrigger,
            reason: String,
        ) {
            // The candidate may still be null if the skip happens before one was chosen.
            emitDispatch(engine, dispatchId, trigger, PushStage.SKIPPED, request, candidate.element, reason)
        }

        fun limitForScopes(
            engine: PushEngine,
            policy: PushPolicy,
            scopes: LinkedHashMap<String, FrequencyPolicy>,
            time: Long,
        ): String = engine.scopeLimit(policy, scopes, time)
    }
}
