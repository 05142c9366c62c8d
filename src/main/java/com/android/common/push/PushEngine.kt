/*
 * Decides whether a push trigger may become a notification, then drives at most one registered
 * type through interception, content, rendering, posting and commit. One mutex guards the
 * recent-arrival map, the pending-discard map and the cleanup job, and both checkEligibility and
 * dispatch run their work under it. Both apply gates in the same order: readiness, pending
 * cleanup, global blocks, type blocks, quota scopes and then the publisher's presentation check.
 * When a posted notification cannot be committed, it is cancelled and the handler's bookkeeping is
 * undone. Failed undo steps are retried by a background job, and while any discard stays pending,
 * checks, dispatches and record clearing are refused. Every stage is reported to the listener as a
 * PushDispatchEvent.
 */
package com.android.common.push

import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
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
    private val firstInstallTime: () -> Long = store::ensureFirstInstallTime,
    private val eventIdFactory: () -> String = { UUID.randomUUID().toString() },
) {
    private val mutex = Mutex()
    // Maps a type id to the monotonic time of its last committed post; typeBlock compares new
    // arrivals against it for the same-type duplicate window.
    private val recent = mutableMapOf<String, Long>()
    // Keyed by notification key, so a second discard for the same key replaces the first; any
    // entry here blocks eligibility, dispatch and clearing.
    private val pendingDiscards = mutableMapOf<NotificationKey, PendingDiscard>()
    // Set while a retry loop is running, so scheduleCleanup never starts a second one.
    private var cleanupJob: Job? = null

    private fun cleanupEvent(pending: PendingDiscard, stage: PushStage, reason: String, error: Throwable? = null) {
        listener.emit(PushDispatchEvent(stage, pending.request.dispatchId, pending.request.trigger, pending.request, pending.candidate, reason, error))
    }

    // The two flags make each undo step run at most once across retries: if cancel succeeds but
    // onDiscarded throws, the next attempt only calls onDiscarded. The entry is removed and
    // CANCELLED emitted only after both steps succeed; any exception emits FAILED with
    // "discard_error", keeps the entry and returns false.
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
            // Only for this reason is the trigger's external event id written to the store, the
            // same id globalBlock checks when it reports "duplicate".
            if (pending.reason == "foreground_changed") {
                pending.request.trigger.externalEventId?.let(store::markExternalEvent)
            }
            pendingDiscards -= pending.key
            cleanupEvent(pending, PushStage.CANCELLED, pending.reason)
            true
        } catch (error: Exception) {
            cleanupEvent(pending, PushStage.FAILED, "discard_error", error)
            false
        }

    private fun retryDiscards(): Boolean {
        // Iterates a copy because finishDiscard removes entries from the map during the loop; true
        // means nothing is left pending.
        pendingDiscards.values.toList().forEach(::finishDiscard)
        return pendingDiscards.isEmpty()
    }

    // Retries pending discards with growing delays; whatever is left afterwards is reported as failed.
    private fun scheduleCleanup() {
        if (cleanupJob?.isActive == true) return
        cleanupJob = cleanupScope.launch {
            // Waits are relative to the previous attempt, so attempts run about 0.1 s, 0.6 s and
            // 2.1 s after scheduling.
            for (delayMs in listOf(100L, 500L, 1500L)) {
                delay(delayMs)
                mutex.withLock {
                    if (retryDiscards()) {
                        // Cleared under the lock before returning, so a later failed discard can
                        // launch a new loop.
                        cleanupJob = null
                        return@launch
                    }
                }
            }
            mutex.withLock {
                cleanupJob = null
                // Failed entries are reported but left in pendingDiscards.
                pendingDiscards.values.forEach { cleanupEvent(it, PushStage.FAILED, "discard_retry_exhausted") }
            }
        }
    }

    private fun discard(
        request: PushRequest,
        candidate: PushCandidate,
        key: NotificationKey,
        handler: PushHandler,
        reason: String,
    ): Boolean {
        val pending = PendingDiscard(request, candidate, key, handler, reason)
        pendingDiscards[key] = pending
        // The entry is stored before the first attempt, so a failure leaves it pending for the
        // retry loop; true means everything finished at once.
        return finishDiscard(pending).also { done -> if (!done) scheduleCleanup() }
    }

    // Minutes become milliseconds, e.g. 30 gives 1,800,000 ms, and a clock earlier than the
    // install time also counts as waiting. A non-positive install time fails check with
    // IllegalStateException, which propagates from checkEligibility and becomes dispatch_error in
    // dispatch.
    private fun waitingForInstall(policy: PushPolicy, now: Long): Boolean {
        if (policy.firstInstallDelayMinutes <= 0) return false
        val installTime = firstInstallTime()
        check(installTime > 0) { "System first-install time is unavailable" }
        return now < installTime || now - installTime < policy.firstInstallDelayMinutes * 60_000L
    }

    // The first matching condition wins. Quiet hours are tested with the minute of the day in the
    // policy zone, e.g. 22:15 gives 22 * 60 + 15 = 1335. With assumeBackground set, the foreground
    // check is skipped.
    private fun globalBlock(policy: PushPolicy, trigger: PushTrigger, now: Long, assumeBackground: Boolean): String? =
        when {
            !policy.enabled -> "disabled"
            !assumeBackground && foreground() -> "foreground"
            !publisher.isAllowed() -> "permission_denied"
            waitingForInstall(policy, now) -> "first_install_delay"
            policy.quietHours.any { it.contains(Instant.ofEpochMilli(now).atZone(policy.zoneId).let { time -> time.hour * 60 + time.minute }) } ->
                "quiet_hours"
            trigger.externalEventId?.let(store::hasExternalEvent) == true -> "duplicate"
            else -> null
        }

    // arrival comes from the monotonic clock, like the values in recent. With a 5000 ms window, a
    // last post at 10,000 and an arrival at 13,000, the gap of 3000 gives "concurrent_duplicate";
    // a window of zero or less disables the check.
    private fun typeBlock(policy: PushPolicy, type: PushTypePolicy, typeId: String, trigger: PushTrigger, arrival: Long): String? =
        when {
            !type.enabled -> "disabled"
            trigger.source !in type.sources -> "trigger_not_allowed"
            policy.sameTypeDuplicateWindowMillis > 0 && recent[typeId]?.let { arrival - it < policy.sameTypeDuplicateWindowMillis } == true ->
                "concurrent_duplicate"
            else -> null
        }

    // Insertion order is global, then each group, then the type itself, and scopeLimit checks them
    // in that order. getValue throws NoSuchElementException if a type names a group missing from
    // groupFrequencies.
    private fun quotaScopes(policy: PushPolicy, type: PushTypePolicy, typeId: String) =
        buildMap<String, FrequencyPolicy> {
            put(GLOBAL_QUOTA, policy.frequency)
            type.frequencyGroupIds.forEach { put(groupQuota(it), policy.groupFrequencies.getValue(it)) }
            put(typeId, type.frequency)
        }

    // The first scope yielding a reason wins; within a scope, daily count comes before cooldown
    // and rolling windows. A negative dailyLimit disables the daily check, and each rolling window
    // blocks once its count reaches maxCount.
    private fun scopeLimit(policy: PushPolicy, scopes: Map<String, FrequencyPolicy>, now: Long): String? = scopes.firstNotNullOfOrNull { (scope, frequency) ->
        (when {
            frequency.dailyLimit >= 0 && store.dailyCount(scope, now, policy.zoneId) >= frequency.dailyLimit -> "daily_limit"
            cooldownRemaining(
                store.lastPosted(scope),
                now,
                frequency.minGap.inWholeMilliseconds,
            ) > 0 -> "cooldown"
            frequency.rollingWindows.any { store.windowCount(scope, now, it.window.inWholeMilliseconds) >= it.maxCount } -> "rolling_limit"
            else -> null
        })?.let {
            // Global and group scopes report which kind of scope hit the limit.
            when {
                scope == GLOBAL_QUOTA -> when (it) {
                    "daily_limit" -> "global_daily_limit"
                    "rolling_limit" -> "global_rolling_limit"
                    else -> it
                }
                scope.startsWith("__push_core_group__:") -> when (it) {
                    "rolling_limit" -> "group_rolling_limit"
                    "cooldown" -> "group_cooldown"
                    "daily_limit" -> "group_daily_limit"
                    else -> it
                }
                // With a zero limit the daily check matches whenever the count is zero or more, so
                // a type scope with dailyLimit 0 reports "daily_disabled".
                frequency.dailyLimit == 0 -> "daily_disabled"
                else -> it
            }
        }
    }

    // Applies dispatch's gates without posting, recording or emitting events. The plan is built
    // only once the engine is ready and no discard is pending, and the presentation check runs
    // only when a presentation is passed.
    suspend fun checkEligibility(
        typeId: String,
        trigger: PushTrigger,
        assumeBackground: Boolean,
        presentation: NotificationPresentation?,
        planProvider: () -> PushPlan,
    ): String? = mutex.withLock {
        when {
            !ready() -> "runtime_unavailable"
            pendingDiscards.isNotEmpty() -> "cleanup_pending"
            else -> {
                val plan = planProvider()
                val type = plan.registrations[typeId]?.policy ?: return@withLock "type_not_registered"
                globalBlock(plan.policy, trigger, clock(), assumeBackground)
                    ?: typeBlock(plan.policy, type, typeId, trigger, monotonicClock())
                    ?: scopeLimit(plan.policy, quotaScopes(plan.policy, type, typeId), clock())
                    ?: presentation?.let(publisher::blockedReason)
            }
        }
    }

    /**
     * Clears the stored delivery records and the recent-delivery cache.
     *
     * Returns false without clearing while discards are still pending; otherwise returns the
     * store's result.
     */
    suspend fun clearDeliveryRecords(): Boolean = mutex.withLock {
        if (pendingDiscards.isNotEmpty()) return@withLock false
        // The recent-arrival cache is cleared only when the store reports success, so it never
        // loses entries the store still holds.
        store.clear().also { cleared -> if (cleared) recent.clear() }
    }

    // Carries everything needed to repeat a discard; the flags record which undo steps already
    // succeeded.
    private class PendingDiscard(
        val request: PushRequest,
        val candidate: PushCandidate,
        val key: NotificationKey,
        val handler: PushHandler,
        val reason: String,
        var notificationRemoved: Boolean = false,
        var bookkeepingRemoved: Boolean = false,
    )

    /**
     * Runs [trigger] through the plan's types in flow order; the first type posted ends the
     * dispatch, so one trigger yields at most one push. COMPLETED closes every dispatch.
     */
    suspend fun dispatch(trigger: PushTrigger, planProvider: () -> PushPlan): PushResult {
        /**
         * dispatchId ties together all events of this dispatch. posted lives outside the lock so
         * the error path can still return what was posted.
         */
        val dispatchId = eventIdFactory()
        val posted = mutableListOf<String>()
        emitDispatch(this, dispatchId, trigger, PushStage.TRIGGERED)
        val result = try {
            // planProvider runs inside the try, so an exception from it is reported as
            // dispatch_error.
            mutex.withLock { dispatchTypes(dispatchId, trigger, planProvider(), posted) }
        } catch (cancelled: CancellationException) {
            emitDispatch(this, dispatchId, trigger, PushStage.COMPLETED, reason = "dispatch_cancelled")
            throw cancelled
        } catch (error: Exception) {
            emitDispatch(this, dispatchId, trigger, PushStage.FAILED, reason = "dispatch_error", error = error)
            PushResult(posted.toList(), "dispatch_error")
        }
        emitDispatch(this, dispatchId, trigger, PushStage.COMPLETED, reason = result.skippedReason)
        return result
    }

    private suspend fun dispatchTypes(
        dispatchId: String,
        trigger: PushTrigger,
        plan: PushPlan,
        posted: MutableList<String>,
    ): PushResult {
        // One timestamp serves the global checks, every type's request and quota check, and the
        // store record.
        val now = clock()
        // Global reasons hold for every type, so they end the dispatch, in checkEligibility's order.
        val globalReason = when {
            !ready() -> "runtime_unavailable"
            pendingDiscards.isNotEmpty() -> "cleanup_pending"
            else -> globalBlock(plan.policy, trigger, now, assumeBackground = false)
        }
        if (globalReason != null) return skipResult(posted, this, dispatchId, trigger, globalReason)
        // When nothing posts, the first type's skip reason becomes the result's reason.
        var firstReason: String? = null
        for (typeId in plan.dispatchTypeIds) {
            val registration = plan.registrations.getValue(typeId)
            val handler = registration.handler
            val request = PushRequest(dispatchId, eventIdFactory(), trigger, typeId, now)
            var candidate: PushCandidate? = null
            // Captures candidate, so a skip event carries the candidate as far as the type got.
            fun skip(reason: String) {
                skippedEvent(request, candidate, this, dispatchId, trigger, reason)
                firstReason = firstReason ?: reason
            }
            // Copied into a LinkedHashMap for limitForScopes; the same keys are later recorded in
            // the store.
            val scopes = LinkedHashMap(quotaScopes(plan.policy, registration.policy, typeId))
            val blocked = typeBlock(plan.policy, registration.policy, typeId, trigger, monotonicClock())
                ?: limitForScopes(this, plan.policy, scopes, now)?.also { limit ->
                    // A global-scope limit holds for every type, so it ends the dispatch.
                    if (limitForScopes(this, plan.policy, linkedMapOf(GLOBAL_QUOTA to plan.policy.frequency), now) != null) {
                        return skipResult(posted, this, dispatchId, trigger, limit)
                    }
                }
            if (blocked != null) { skip(blocked); continue }
            emitDispatch(this, dispatchId, trigger, PushStage.INTERCEPTING, request)
            val interception = try {
                handler.intercept(request)
            } catch (error: Exception) {
                // Catching Exception also catches CancellationException, so it is rethrown here
                // rather than turned into a skip.
                if (error is CancellationException) throw error
                skip("interception_error"); continue
            }
            if (interception is PushInterception.Reject) { skip(interception.reason); continue }
            // Any interception that is not Reject must be Allow; another subtype throws
            // ClassCastException, which dispatch reports as dispatch_error.
            val allowed = (interception as PushInterception.Allow).candidate
            candidate = allowed
            // A once key already in the store skips this type before content is resolved.
            if (allowed.onceKey?.let(store::hasOnce) == true) { skip("stage_already_sent"); continue }
            emitDispatch(this, dispatchId, trigger, PushStage.ALLOWED, request, allowed)
            val content = try {
                // The candidate's own content wins; the plan's resolver is consulted only when it
                // is null, and a null result skips with "content_missing".
                allowed.content ?: plan.content?.resolve(request, allowed)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                skip("content_error"); continue
            }
            if (content == null) { skip("content_missing"); continue }
            val chosen = allowed.copy(content = content)
            candidate = chosen
            emitDispatch(this, dispatchId, trigger, PushStage.RENDERING, request, chosen)
            val presentation = try {
                handler.render(request, chosen)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                skip("render_error"); continue
            }
            // The rendered presentation can still be refused by the publisher, and this happens
            // before anything is posted.
            publisher.blockedReason(presentation)?.let { reason -> skip(reason); continue }
            emitDispatch(this, dispatchId, trigger, PushStage.COMMITTING, request, chosen)
            // From here on this type is the dispatch's push: a failure ends the dispatch rather
            // than falling through to the next type.
            val key = try {
                publisher.post(request, chosen, presentation)
            } catch (error: Exception) {
                // Nothing was posted, so there is no key to discard; dispatch still emits
                // COMPLETED afterwards.
                emitDispatch(this, dispatchId, trigger, PushStage.FAILED, request, chosen, "publish_error", error)
                return PushResult(posted.toList(), "publish_error")
            }
            // After a post, a failing onBeforeCommit, a failing store.record or the app having
            // come to the foreground each yield a reason that cancels the notification, checked in
            // that order.
            val discarded = when {
                runCatching { handler.onBeforeCommit(request, chosen, key) }.isFailure -> "pre_commit_error"
                runCatching {
                    // Each scope keeps its longest rolling window, e.g. windows of 1 h and 24 h
                    // give 86,400,000 ms; scopes without windows are left out.
                    store.record(
                        keys = scopes.keys,
                        onceKey = chosen.onceKey,
                        nowMillis = now,
                        zoneId = plan.policy.zoneId,
                        rollingRetention = scopes.mapNotNull { (scope, frequency) ->
                            frequency.rollingWindows.maxOfOrNull { it.window.inWholeMilliseconds }?.let { scope to it }
                        }.toMap(),
                        externalEventId = trigger.externalEventId,
                    )
                }.isFailure -> "storage_error"
                else -> {
                    // recent is updated only once the record is stored.
                    recent[typeId] = monotonicClock()
                    "foreground_changed".takeIf { foreground() }
                }
            }
            // The discard's own outcome is not checked: if it fails, the entry stays pending for
            // the retry loop. Either way the result carries the discard reason and the type is not
            // in posted.
            if (discarded != null) {
                discard(request, chosen, key, handler, discarded)
                return PushResult(posted.toList(), discarded)
            }
            posted += typeId
            emitDispatch(this, dispatchId, trigger, PushStage.POSTED, request, chosen)
            try {
                handler.onPosted(request, chosen, key)
            } catch (error: Exception) {
                // The post stands; only the callback failure is reported.
                emitDispatch(this, dispatchId, trigger, PushStage.FAILED, request, chosen, "delivery_callback_error", error)
            }
            // The first successful post ends the loop, so later types are never tried.
            return PushResult(posted.toList())
        }
        // A trigger that every type skipped is still consumed, so its event id is not replayed.
        recordEvent(trigger, this)
        // With no dispatch types in the plan, firstReason stays null and the result has no skipped
        // reason.
        return PushResult(posted.toList(), firstReason)
    }

    // These helpers take the engine explicitly because companion functions have no instance;
    // limitForScopes only forwards to scopeLimit.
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
            // The returned list is a copy, so later additions to posted don't change it.
            return PushResult(posted.toList(), reason)
        }

        fun recordEvent(
            trigger: PushTrigger,
            engine: PushEngine,
        ) {
            trigger.externalEventId?.let { engine.store.markExternalEvent(it) }
        }

        fun skippedEvent(
            request: PushRequest,
            candidate: PushCandidate?,
            engine: PushEngine,
            dispatchId: String,
            trigger: PushTrigger,
            reason: String,
        ) {
            emitDispatch(engine, dispatchId, trigger, PushStage.SKIPPED, request, candidate, reason)
        }

        fun limitForScopes(
            engine: PushEngine,
            policy: PushPolicy,
            scopes: LinkedHashMap<String, FrequencyPolicy>,
            time: Long,
        ): String? = engine.scopeLimit(policy, scopes, time)
    }
}
