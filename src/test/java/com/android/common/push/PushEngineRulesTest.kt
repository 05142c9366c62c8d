/*
 * Tests PushEngine on its own, without PushCore. It runs against a SharedPreferences store, a fake
 * publisher and configurable handlers, with a clock and a foreground flag that the test controls.
 * Most tests are tables of cases: each case resets the shared store, events and flags, builds a
 * two-type plan, dispatches a MANUAL trigger, and checks the reason in both the result and the
 * emitted events. Global reasons end the whole dispatch. Type reasons skip only "first", so
 * "second" still posts. Failures after the post withdraw the notification, and a failed withdrawal
 * blocks the type until a background retry clears it.
 */
package com.android.common.push

import java.time.ZoneOffset
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The dispatch rules: global, type and scope reasons, handler failures, discards and their retry. */
@RunWith(RobolectricTestRunner::class)
class PushEngineRulesTest {
    // 2023-11-14 22:13:20 UTC
    private var now = 1_700_000_000_000L
    /**
     * Read through the engine's foreground lambda on every check, so a handler that flips it
     * mid-dispatch is seen at once.
     */
    private var foreground = false
    private val events = CopyOnWriteArrayList<PushDispatchEvent>()
    /**
     * One real store is shared by all cases, and each case clears it first.
     */
    private val store = SharedPreferencesPushStore(TestPlans.app, "rules")

    /**
     * Fake publisher. allowed stands for notification permission, and only the channel "gone" is
     * reported missing. post returns the key (typeId, 1) and records it in shown. cancel compares
     * failCancels before decrementing it, so failCancels is the number of cancels that fail before
     * one succeeds: with 1, the first call sees 1, throws and leaves 0, and the next sees 0 and
     * succeeds.
     */
    private inner class Publisher : PushPublisher {
        var allowed = true
        var failCancels = 0
        var onPost: () -> Unit = {}
        val shown = mutableSetOf<NotificationKey>()
        override fun isAllowed() = allowed
        override fun blockedReason(presentation: NotificationPresentation) =
            "channel_missing".takeIf { presentation.channelId == "gone" }
        // onPost runs before the key is added to shown, so a throwing onPost models a failed
        // publish with nothing shown.
        override fun post(request: PushRequest, candidate: PushCandidate, presentation: NotificationPresentation) =
            NotificationKey(request.typeId, 1).also { onPost(); shown += it }
        override fun cancel(key: NotificationKey) {
            check(failCancels-- <= 0) { "cancel failed" }
            shown -= key
        }
    }

    /**
     * By default the handler allows a candidate with content and renders to "alerts". Each hook
     * can be swapped to throw or change state at its stage. discarded records the types whose
     * posted notification was withdrawn.
     */
    private class Handler(
        val intercept: suspend () -> PushInterception = { PushInterception.Allow(PushCandidate(content = PushContent("t", "b"))) },
        val channel: String = "alerts",
        val render: () -> Unit = {},
        val beforeCommit: () -> Unit = {},
        val posted: () -> Unit = {},
    ) : PushHandler {
        val discarded = mutableListOf<String>()
        override suspend fun intercept(request: PushRequest) = intercept()
        override suspend fun render(request: PushRequest, candidate: PushCandidate) =
            NotificationPresentation(channel, 1).also { render() }
        override fun onBeforeCommit(request: PushRequest, candidate: PushCandidate, key: NotificationKey) = beforeCommit()
        override fun onPosted(request: PushRequest, candidate: PushCandidate, key: NotificationKey) = posted()
        override fun onDiscarded(request: PushRequest, candidate: PushCandidate, key: NotificationKey) { discarded += request.typeId }
    }

    private val publisher = Publisher()

    /**
     * Both the wall clock and the monotonic clock read now, so advancing now moves both. The
     * install time defaults to 1 ms. cleanupScope runs discard retries on Dispatchers.Default,
     * outside the dispatch call.
     */
    private fun engine(pushStore: PushStore = store, installedAt: Long = 1L) = PushEngine(
        store = pushStore,
        publisher = publisher,
        listener = { if (it is PushDispatchEvent) events += it },
        foreground = { foreground },
        clock = { now },
        monotonicClock = { now },
        cleanupScope = CoroutineScope(Dispatchers.Default),
        firstInstallTime = { installedAt },
    )

    /**
     * "first" comes before "second" in flow order. "second" always has default policy and handler,
     * so it posts whenever only "first" is skipped.
     */
    private fun plan(
        policy: PushPolicy = PushPolicy(zoneId = ZoneOffset.UTC),
        first: PushTypePolicy = PushTypePolicy(),
        handler: Handler = Handler(),
    ) = PushPlan(
        policy,
        listOf(PushRegistration("first", first, handler), PushRegistration("second", PushTypePolicy(), Handler())),
        PushFlow(listOf("first", "second")),
    )

    /**
     * Returns the reasons of all SKIPPED events, in emission order.
     */
    private fun skips() = events.filter { it.stage == PushStage.SKIPPED }.map { it.reason }

    @Test
    fun globalReasonsEndTheDispatch() = runBlocking {
        // Each setup is a lambda, so its side effects on the clock, flags and store happen after
        // the reset at 413. first_install_delay: install at 1 ms and now 29 minutes later, still
        // inside the 30-minute delay. quiet_hours: the fixed clock's UTC time of day is after
        // 22:00, inside a window that wraps past midnight to 07:00. duplicate: "event" is already
        // marked as seen, and the trigger carries that same id.
        val cases = listOf<Pair<String, () -> PushPlan>>(
            "disabled" to { plan(PushPolicy(enabled = false)) },
            "foreground" to { foreground = true; plan() },
            "permission_denied" to { publisher.allowed = false; plan() },
            "first_install_delay" to { plan(PushPolicy(firstInstallDelayMinutes = 30)).also { now = 1L + 29.minutes.inWholeMilliseconds } },
            "quiet_hours" to { plan(PushPolicy(zoneId = ZoneOffset.UTC, quietHours = listOf(QuietHours("22:00", "07:00")))) },
            "duplicate" to { store.markExternalEvent("event"); plan() },
        )
        for ((reason, setup) in cases) {
            store.clear(); events.clear(); foreground = false; publisher.allowed = true; now = 1_700_000_000_000L
            val plan = setup()
            val result = engine().dispatch(PushTrigger(PushSource.MANUAL, "event")) { plan }
            assertEquals(reason, PushResult(skippedReason = reason), result)
            // Only three stages appear, with no INTERCEPTING stage, so global checks run before
            // any handler is called.
            assertEquals(reason, listOf(PushStage.TRIGGERED, PushStage.SKIPPED, PushStage.COMPLETED), events.map { it.stage })
            assertEquals(reason, events.last().reason)
        }
        // Past the delay, and before quiet hours begin, the same plans post.
        store.clear(); now = 1L + 31.minutes.inWholeMilliseconds
        // 31 minutes after an install at 1 ms is past the 30-minute delay.
        assertEquals(listOf("first"), engine().dispatch(PushTrigger(PushSource.MANUAL)) { plan(PushPolicy(firstInstallDelayMinutes = 30)) }.postedTypes)
        now = 1_700_000_000_000L
        // The clock's time of day is before 22:30, so this window has not started yet.
        val quiet = PushPolicy(zoneId = ZoneOffset.UTC, quietHours = listOf(QuietHours("22:30", "07:00")))
        assertEquals(listOf("first"), engine().dispatch(PushTrigger(PushSource.MANUAL)) { plan(quiet) }.postedTypes)
    }

    @Test
    fun typeReasonsSkipOnlyThatTypeInFlowOrder() = runBlocking {
        // Group "g" requires 10 minutes between posts of any type in it.
        val group = PushPolicy(zoneId = ZoneOffset.UTC, groupFrequencies = mapOf("g" to FrequencyPolicy(minGap = 10.minutes)))
        // group_cooldown: a post recorded under the group's quota key 60 s ago is inside the
        // 10-minute gap. rolling_limit: one post 60 s ago, with a 60-minute retention (3_600_000
        // ms), fills a 60-minute window whose limit is 1. stage_already_sent: the once key "once"
        // is already recorded, and the candidate reuses it. content_missing: the candidate has no
        // content and the plan has no provider.
        val cases = listOf<Triple<String, () -> Unit, PushPlan>>(
            Triple("disabled", {}, plan(first = PushTypePolicy(enabled = false))),
            Triple("trigger_not_allowed", {}, plan(first = PushTypePolicy(sources = setOf(PushSource.FCM)))),
            Triple("daily_disabled", {}, plan(first = PushTypePolicy(frequency = FrequencyPolicy(dailyLimit = 0)))),
            Triple("group_cooldown", { store.record(setOf(groupQuota("g")), null, now - 60_000, ZoneOffset.UTC) }, plan(group, PushTypePolicy(frequencyGroupIds = setOf("g")))),
            Triple("rolling_limit", { store.record(setOf("first"), null, now - 60_000, ZoneOffset.UTC, mapOf("first" to 3_600_000L)) },
                plan(first = PushTypePolicy(frequency = FrequencyPolicy(rollingWindows = listOf(RollingWindowLimit(60.minutes, 1)))))),
            Triple("not_today", {}, plan(handler = Handler(intercept = { PushInterception.Reject("not_today") }))),
            Triple("interception_error", {}, plan(handler = Handler(intercept = { error("boom") }))),
            Triple("stage_already_sent", { store.record(emptySet(), "once", now, ZoneOffset.UTC) },
                plan(handler = Handler(intercept = { PushInterception.Allow(PushCandidate(onceKey = "once", content = PushContent("t", "b"))) }))),
            Triple("content_missing", {}, plan(handler = Handler(intercept = { PushInterception.Allow(PushCandidate()) }))),
            Triple("render_error", {}, plan(handler = Handler(render = { error("boom") }))),
            Triple("channel_missing", {}, plan(handler = Handler(channel = "gone"))),
        )
        // Only the store and events are reset here; the clock keeps the value left by the previous
        // test's setup, or its own.
        for ((reason, setup, plan) in cases) {
            store.clear(); events.clear()
            setup()
            val result = engine().dispatch(PushTrigger(PushSource.MANUAL)) { plan }
            assertEquals(reason, listOf("second"), result.postedTypes)
            assertEquals(reason, listOf(reason), skips())
            assertEquals(reason, "first", events.single { it.stage == PushStage.SKIPPED }.request!!.typeId)
        }
        // A provider that throws is a content error; when every type skips, the first reason is the result's.
        val throwing = object : PushContentProvider {
            override suspend fun resolve(request: PushRequest, candidate: PushCandidate): PushContent = error("boom")
        }
        // The bare candidate carries no content, so the provider is asked for it and throws. With
        // only one type in the plan, its reason becomes the result's.
        val bare = Handler(intercept = { PushInterception.Allow(PushCandidate()) })
        val noContent = PushPlan(PushPolicy(), listOf(PushRegistration("first", PushTypePolicy(), bare)), PushFlow(listOf("first")), throwing)
        assertEquals("content_error", engine().dispatch(PushTrigger(PushSource.MANUAL)) { noContent }.skippedReason)
    }

    @Test
    fun limitsCountPostsAndAGlobalLimitEndsTheDispatch() = runBlocking {
        store.clear()
        val engine = engine()
        // Trace: the first dispatch posts "first" (global count 1). The second, at the same now,
        // finds "first" within 1_000 ms, skips it as concurrent_duplicate and posts "second"
        // (count 2). At now + 2_000 the window has passed, but the count of 2 meets the daily
        // limit, so the whole dispatch ends.
        val plan = plan(PushPolicy(zoneId = ZoneOffset.UTC, frequency = FrequencyPolicy(dailyLimit = 2), sameTypeDuplicateWindowMillis = 1_000))
        assertEquals(listOf("first"), engine.dispatch(PushTrigger(PushSource.MANUAL)) { plan }.postedTypes)
        // The same type within the duplicate window is skipped, so the next type in the flow posts.
        assertEquals(listOf("second"), engine.dispatch(PushTrigger(PushSource.MANUAL)) { plan }.postedTypes)
        assertEquals("concurrent_duplicate", skips().single())
        events.clear()
        now += 2_000
        assertEquals(PushResult(skippedReason = "global_daily_limit"), engine.dispatch(PushTrigger(PushSource.MANUAL)) { plan })
        assertEquals(listOf("global_daily_limit"), skips())
        assertEquals(2, store.dailyCount(GLOBAL_QUOTA, now, ZoneOffset.UTC))
    }

    @Test
    fun failuresAfterThePostDiscardOrReport() = runBlocking {
        // Delegates everything to the real store except record, which throws, to model a storage
        // failure after the notification is already posted.
        val failingStore = object : PushStore by store {
            override fun record(keys: Set<String>, onceKey: String?, nowMillis: Long, zoneId: java.time.ZoneId, rollingRetention: Map<String, Long>, externalEventId: String?) = error("disk")
        }
        // pre_commit_error: onBeforeCommit throws. storage_error: record fails.
        // foreground_changed: the app turns foreground between the post and the commit.
        val cases = listOf<Triple<String, PushStore, Handler>>(
            Triple("pre_commit_error", store, Handler(beforeCommit = { error("boom") })),
            Triple("storage_error", failingStore, Handler()),
            Triple("foreground_changed", store, Handler(beforeCommit = { foreground = true })),
        )
        for ((reason, pushStore, handler) in cases) {
            store.clear(); events.clear(); foreground = false
            val result = engine(pushStore).dispatch(PushTrigger(PushSource.MANUAL, "event")) { plan(handler = handler) }
            // An empty postedTypes shows that these failures end the dispatch, so "second" is
            // never tried.
            assertEquals(PushResult(skippedReason = reason), result)
            assertEquals(reason, listOf("first"), handler.discarded)
            // The posted notification was cancelled again, and the handler's onDiscarded was
            // called for it.
            assertTrue(reason, publisher.shown.isEmpty())
            assertEquals(reason, PushStage.CANCELLED to reason, events.first { it.stage == PushStage.CANCELLED }.let { it.stage to it.reason })
        }
        // Only a push withdrawn for the foreground keeps its event id as seen.
        assertTrue(store.hasExternalEvent("event"))

        store.clear(); events.clear(); foreground = false
        // A throw from post is reported as FAILED with publish_error; nothing is shown, so nothing
        // is withdrawn.
        publisher.onPost = { error("post") }
        assertEquals("publish_error", engine().dispatch(PushTrigger(PushSource.MANUAL)) { plan() }.skippedReason)
        assertEquals(listOf(PushStage.FAILED, PushStage.COMPLETED), events.takeLast(2).map { it.stage })
        publisher.onPost = {}
        events.clear()
        // A throw from onPosted comes after the commit, so the post stands; the failure is only
        // reported.
        val result = engine().dispatch(PushTrigger(PushSource.MANUAL)) { plan(handler = Handler(posted = { error("boom") })) }
        assertEquals(PushResult(listOf("first")), result)
        assertEquals("delivery_callback_error", events.single { it.stage == PushStage.FAILED }.reason)

        events.clear()
        // A plan lambda that throws fails the dispatch before any type is considered.
        assertEquals("dispatch_error", engine().dispatch(PushTrigger(PushSource.MANUAL)) { error("no plan") }.skippedReason)
        assertEquals(listOf(PushStage.TRIGGERED, PushStage.FAILED, PushStage.COMPLETED), events.map { it.stage })
        events.clear()
        // The interception suspends forever. The test waits for INTERCEPTING, then cancels the
        // coroutine, and the COMPLETED event should carry dispatch_cancelled. Running on
        // Dispatchers.Default leaves the runBlocking thread free to poll with yield.
        val waiting = async(Dispatchers.Default) {
            engine().dispatch(PushTrigger(PushSource.MANUAL)) { plan(handler = Handler(intercept = { awaitCancellation() })) }
        }
        while (events.none { it.stage == PushStage.INTERCEPTING }) yield()
        waiting.cancel()
        waiting.join()
        assertEquals("dispatch_cancelled", events.last { it.stage == PushStage.COMPLETED }.reason)
    }

    @Test
    fun aFailedDiscardBlocksUntilItsRetrySucceedsOrIsExhausted() = runBlocking {
        store.clear()
        val engine = engine()
        val plan = plan(handler = Handler(beforeCommit = { error("boom") }))
        // Trace: the pre-commit error triggers a discard, and its first cancel fails (failCancels
        // 1 → 0), so the type is blocked. Eligibility and even a fresh plan's dispatch report
        // cleanup_pending, and clearDeliveryRecords refuses. Within 400 ms the background retry's
        // cancel succeeds, shown empties, and the type is eligible again.
        publisher.failCancels = 1
        assertEquals("pre_commit_error", engine.dispatch(PushTrigger(PushSource.MANUAL)) { plan }.skippedReason)
        assertEquals("discard_error", events.single { it.stage == PushStage.FAILED }.reason)
        assertEquals("cleanup_pending", engine.checkEligibility("first", PushTrigger(PushSource.MANUAL), false, null) { plan })
        assertEquals("cleanup_pending", engine.dispatch(PushTrigger(PushSource.MANUAL)) { plan() }.skippedReason)
        assertFalse(engine.clearDeliveryRecords())
        delay(400)
        assertTrue(publisher.shown.isEmpty())
        assertEquals(null, engine.checkEligibility("first", PushTrigger(PushSource.MANUAL), false, null) { plan })

        events.clear()
        // Ten failing cancels outlast the retries made within 2.6 s. The last event reports
        // exhaustion, and the type stays blocked afterwards.
        publisher.failCancels = 10
        engine.dispatch(PushTrigger(PushSource.MANUAL)) { plan }
        delay(2_600)
        assertEquals("discard_retry_exhausted", events.last().reason)
        assertEquals("cleanup_pending", engine.checkEligibility("first", PushTrigger(PushSource.MANUAL), false, null) { plan })
    }

    @Test
    fun rollingWindowsAreHalfOpenAndPruned() {
        store.clear()
        // Trace: posts at 7_000, 7_001 and 10_000, then a 3_000 ms window ending at 10_000. The
        // count of 2 shows the start at 7_000 is excluded and the end at 10_000 is included. The
        // daily count still includes all three posts.
        listOf(7_000L, 7_001L, 10_000L).forEach { store.record(setOf("a"), null, it, ZoneOffset.UTC, mapOf("a" to 3_000L)) }
        assertEquals(2, store.windowCount("a", 10_000L, 3_000L))
        assertEquals(3, store.dailyCount("a", 10_000L, ZoneOffset.UTC))
        // A write prunes history older than the retention window.
        store.record(setOf("a"), null, 20_000L, ZoneOffset.UTC, mapOf("a" to 3_000L))
        assertEquals(1, store.windowCount("a", 20_000L, 100_000L))
        assertEquals(20_000L, store.lastPosted("a"))
    }
}
