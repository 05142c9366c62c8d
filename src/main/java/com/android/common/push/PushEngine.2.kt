package com.android.common.push

import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushEngine(
    private val store: PushStore,
    private val publisher: PushPublisher,
    private val foreground: () -> Boolean,
    private val ready: () -> Boolean,
    private val clock: () -> Long,
    private val monotonicClock: () -> Long,
    private val firstInstallTime: () -> Long,
) {
    private val mutex = Mutex()
    private val recent = mutableMapOf<String, Long>()
    private val pendingDiscards = mutableMapOf<NotificationKey, PendingDiscard>()

    private class PendingDiscard(
        var request: PushRequest,
        var candidate: PushCandidate,
        var key: NotificationKey,
        var handler: PushHandler,
        var reason: String,
        var externalRecorded: Boolean = false,
        var coalescedRemoved: Boolean = false,
    )

    private fun discard(
        request: PushRequest,
        candidate: PushCandidate,
        key: NotificationKey,
        handler: PushHandler,
        reason: String,
    ): Boolean {
        val pending = PendingDiscard(request, candidate, key, handler, reason)
        pendingDiscards[key] = pending
        // Cleanup is scheduled only when the discard could not finish at once; the entry stays in
        // pendingDiscards until then.
        return finishDiscard(pending).also { done -> if (!done) scheduleCleanup() }
    }

    private fun waitingForInstall(policy: PushPolicy, now: Long): Boolean {
        if (policy.firstInstallDelayMinutes <= 0) return false
        val installTime = firstInstallTime()
        // A missing install time fails loudly instead of letting a nonzero delay pass unnoticed.
        check(installTime > 0) { "System first-install time is unavailable" }
        // A clock set earlier than the install time still counts as waiting; with a 30 minute
        // delay the block lasts until 1,800,000 ms after install.
        return now < installTime || now - installTime < policy.firstInstallDelayMinutes * 60_000L
    }

    private fun globalBlock(policy: PushPolicy, trigger: PushTrigger, now: Long, assumeBackground: Boolean): String? =
        when {
            !policy.enabled -> "disabled"
            !assumeBackground && foreground() -> "foreground"
            !publisher.isAllowed() -> "permission_denied"
            waitingForInstall(policy, now) -> "first_install_delay"
            // Quiet hours are checked as minutes since midnight in the policy's zone, e.g. 22:30
            // becomes 1350, so each range must be expressed in those minutes.
            policy.quietHours.any { it.contains(Instant.ofEpochMilli(now).atZone(policy.zoneId).let { time -> time.hour * 60 + time.minute }) } ->
                "quiet_hours"
            trigger.externalEventId?.let(store::hasExternalEvent) == true -> "duplicate"
            else -> null
        }

    private fun typeBlock(policy: PushPolicy, type: PushTypePolicy, typeId: String, trigger: PushTrigger, arrival: Long): String? =
        when {
            !type.enabled -> "disabled"
            trigger.source !in type.sources -> "trigger_not_allowed"
            // Duplicate spacing uses the monotonic clock, so wall-clock changes cannot open or
            // close the window; a zero window turns this check off.
            policy.sameTypeDuplicateWindowMillis > 0 && recent[typeId]?.let { arrival - it < policy.sameTypeDuplicateWindowMillis } == true ->
                "concurrent_duplicate"
            else -> null
        }

    private fun quotaScopes(policy: PushPolicy, type: PushTypePolicy, typeId: String) =
        buildMap<String, FrequencyPolicy> {
            put("__push_core_global__", policy.frequency)
            // getValue throws when a type names a group with no frequency policy, so every
            // referenced group must be configured.
            type.frequencyGroupIds.forEach { put(groupQuota(it), policy.groupFrequencies.getValue(it)) }
            put(typeId, type.frequency)
        }

    /**
     * Scopes are checked in insertion order (global, then groups, then the type), and the first
     * limit hit is the one reported.
     */
    private fun scopeLimit(policy: PushPolicy, scopes: Map<String, FrequencyPolicy>, now: Long): String? = scopes.firstNotNullOfOrNull { (scope, frequency) ->
        (when {
            // A negative daily limit means no daily cap; zero blocks every post for that scope.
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
                scope == "__push_core_global__" -> when (it) {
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
                // For a type scope, a zero daily limit is reported as switched off rather than as
                // used up.
                frequency.dailyLimit == 0 -> "daily_disabled"
                else -> it
            }
        }
    }

    suspend fun checkEligibility(
        typeId: String,
        trigger: PushTrigger,
        assumeBackground: Boolean,
        presentation: NotificationPresentation?,
        planProvider: () -> PushPlan,
    ): String? = mutex.withLock {
        when {
            !ready() -> "runtime_unavailable"
            // No eligibility is granted while an earlier discard is still unfinished, so its
            // cleanup cannot race a new post.
            pendingDiscards.isNotEmpty() -> "cleanup_pending"
            else -> {
                val plan = planProvider()
                val type = plan.registrations[typeId]?.policy ?: return@withLock "type_not_registered"
                // Cheaper global checks run first; wall time drives calendar limits and monotonic
                // time drives duplicate spacing.
                globalBlock(plan.policy, trigger, clock(), assumeBackground)
                    ?: typeBlock(plan.policy, type, typeId, trigger, monotonicClock())
                    ?: scopeLimit(plan.policy, quotaScopes(plan.policy, type, typeId), clock())
                    ?: presentation?.let(publisher::blockedReason)
            }
        }
    }

}
