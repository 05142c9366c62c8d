/*
 * Checks the config path from JSON documents to a running plan. PushCore.parseConfig turns three
 * documents into one parsed object, which answers timer, rule and content-resolution queries and
 * supplies the strategy and content provider for a PushPlan. Config failures surface twice, as the
 * thrown exception and as a PushConfigEvent, so the event listener is set before any parsing.
 * After install, updateConfig, setStrategy, setContent and updatePlan each change the live plan,
 * and every later eligibility check or trigger sees the state left by the call before it.
 */
package com.android.common.push

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Parse and resolve config, config failures as events, and plan changes at run time. */
@RunWith(RobolectricTestRunner::class)
class PushCoreConfigTest {
    /**
     * The global window of 0 lets repeated MANUAL triggers post "promo" again. The timer is given
     * in minutes. The policy registers one type, MANUAL only, in group "g" with destination "home"
     * and rule level 3. The content has one default variant with "en" and "zh-TW" entries, and the
     * English title carries a {name} placeholder.
     */
    private val documents = PushConfigDocuments(
        global = """{"sameTypeDuplicateWindowMillis":0,"dailyLimit":5,"groupFrequencies":{"g":{"dailyLimit":3}},"timer":{"serviceTimerIntervalMinutes":20}}""",
        policy = """{"types":{"promo":{"triggers":["MANUAL"],"frequencyGroupIds":["g"],"destination":"home","rules":{"level":3}}},"flow":{"priority":["promo"]}}""",
        content = """{"types":{"promo":{"template":"t","icon":"i","variants":{"default":{"en":{"title":"Hi {name}","body":"B"},"zh-TW":{"title":"你好","body":"內容"}}}}}}""",
    )

    /**
     * The handler always allows and passes only a content selection whose argument "name" is
     * "Ann". render reads candidate.content with !!, so it depends on the engine resolving content
     * before rendering; with no provider the dispatch is skipped as content_missing before render
     * is reached.
     */
    private val handler = object : PushHandler {
        override suspend fun intercept(request: PushRequest) =
            PushInterception.Allow(PushCandidate(data = PushContentSelection(arguments = mapOf("name" to "Ann"))))

        override suspend fun render(request: PushRequest, candidate: PushCandidate) =
            NotificationPresentation("alerts", android.R.drawable.ic_dialog_info, candidate.content!!.title)
    }

    @Test
    fun parseResolveAndChangeThePlan() = runBlocking {
        TestPlans.grantNotifications()
        val events = mutableListOf<PushEvent>()
        PushCore.setEventListener { events += it }
        val parsed = PushCore.parseConfig(documents)
        // The document's 20 comes back as a Duration of 20 whole minutes.
        assertEquals(20L, parsed.serviceTimerPolicy.interval.inWholeMinutes)
        assertEquals(3L, parsed.rules("promo").long("level"))
        // The test expects the underscore tag zh_HK to select the zh-TW entry rather than "en",
        // and the policy's destination to appear in the extras.
        val zh = PushCore.resolveContent(parsed, "promo", PushContentSelection(localeTag = "zh_HK"))!!
        assertEquals("你好" to "home", zh.title to zh.extras["destination"])
        // An unknown type id resolves to null and does not throw.
        assertNull(PushCore.resolveContent(parsed, "missing"))

        // The unknown key "natural" makes parseGlobal throw. single() then also proves that the
        // earlier successful parseConfig reported no config event.
        val error = assertThrows(IllegalArgumentException::class.java) { PushCore.parseGlobal("""{"natural":{}}""") }
        val reported = events.filterIsInstance<PushConfigEvent>().single()
        assertEquals(error, reported.error)
        // The reported context names the operation, the PARSE stage and the document key,
        // push_global_config.
        assertEquals(PushConfigContext("parseGlobal", PushConfigStage.PARSE, listOf("push_global_config")), reported.context)

        // Every type policy in the strategy is registered with the same handler, and the content
        // provider is built from the parsed documents.
        val strategy = parsed.strategy
        val plan = PushPlan(
            strategy.policy,
            strategy.typePolicies.map { (id, type) -> PushRegistration(id, type, handler) },
            strategy.flow,
            content = PushCore.contentProvider(parsed),
        )
        PushCore.install(TestPlans.app, TestPlans.options, plan)
        assertEquals(listOf("promo"), PushCore.triggerAndAwait(PushTrigger(PushSource.MANUAL)).postedTypes)
        // "Hi Ann" shows that the handler's "name" argument was substituted into the template's
        // {name}.
        assertEquals("Hi Ann", shadowOf(shadowOf(TestPlans.notifications).allNotifications.single()).contentTitle)

        // updateConfig transforms the current config, so switching off the global policy makes
        // eligibility report "disabled".
        PushCore.updateConfig { it.copy(policy = it.policy.copy(enabled = false)) }
        assertEquals("disabled", PushCore.checkEligibility("promo", PushTrigger(PushSource.MANUAL)))
        // Restoring the parsed strategy makes the type eligible again; null means no reason to
        // skip.
        PushCore.setStrategy(strategy)
        assertNull(PushCore.checkEligibility("promo", PushTrigger(PushSource.MANUAL)))
        // With the provider removed, the handler's candidate carries no content, so the only type
        // is skipped.
        PushCore.setContent(null)
        assertEquals("content_missing", PushCore.triggerAndAwait(PushTrigger(PushSource.MANUAL)).skippedReason)
        PushCore.updatePlan(plan)
        // FCM is not among the type's triggers. Because "promo" is the only type, its reason
        // becomes the result's skippedReason.
        assertEquals("trigger_not_allowed", PushCore.triggerAndAwait(PushTrigger(PushSource.FCM)).skippedReason)
        assertEquals(listOf("promo"), PushCore.triggerAndAwait(PushTrigger(PushSource.MANUAL)).postedTypes)

        // A transform that drops a registered type is refused, reported, and leaves the plan as it was.
        assertThrows(IllegalArgumentException::class.java) { PushCore.updateConfig { it.copy(typePolicies = emptyMap()) } }
        // The refused transform is also reported, tagged with the operation that failed.
        assertEquals("updateConfig", events.filterIsInstance<PushConfigEvent>().last().context.operation)
        assertNull(PushCore.checkEligibility("promo", PushTrigger(PushSource.MANUAL)))
    }
}
