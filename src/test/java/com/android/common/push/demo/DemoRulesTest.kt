/*
 * Plain JUnit tests, with no Robolectric runner, of the rules the demo rests on: DemoConfig
 * transitions, the DemoManualSendGate ticket logic, ParameterDraft editing and integer bounds, and
 * the rows JsonTree renders. The defaults are read from src/main/assets/push by a relative path,
 * so the tests must run from the module directory. A failing transition must leave config,
 * audience and overrides exactly as they were.
 */
package com.android.common.push.demo

import com.android.common.push.remax.RemaxPushAudience
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the demo rests on: config transitions, the manual-send gate, drafts and the JSON tree. */
class DemoRulesTest {
    /**
     * Reads one JSON file per DemoConfig key; a missing file throws while the test class is being
     * built.
     */
    private val defaults = DemoConfig.keys.associateWith { File("src/main/assets/push/$it.json").readText() }

    @Test
    fun configTransitionsApplyOnlyValidDocuments() {
        val config = DemoConfig(defaults)
        val online = defaults.getValue(DemoConfig.GLOBAL).replace("\"dailyLimit\": 30", "\"dailyLimit\": 31")
        var applied = 0
        // The remote value raises dailyLimit to 31 and the target switches the audience to PAID;
        // the trailing lambda is the apply callback, counted in applied.
        config.transition(remote = mapOf(DemoConfig.GLOBAL to online), target = RemaxPushAudience.PAID) { applied++ }
        assertEquals(31, config.parsed.strategy.policy.frequency.dailyLimit)
        assertEquals("有效在线缓存", config.source(DemoConfig.GLOBAL))
        // A local override takes precedence over the online value: the source becomes the local
        // one and dailyLimit becomes 32.
        config.transition(local = mapOf(DemoConfig.GLOBAL to online.replace("31", "32"))) { applied++ }
        assertEquals("本地覆盖", config.source(DemoConfig.GLOBAL))
        assertEquals(32, config.parsed.strategy.policy.frequency.dailyLimit)

        // A bad override, a failing apply, or a broken online value behind an override leave everything as it was.
        val broken = mapOf(DemoConfig.POLICY to """{"natural":{"types":{},"flow":{"priority":[]}},"paid":{"types":{},"flow":{"priority":[]}}}""")
        // A policy document whose audiences have no types and an empty priority is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { config.transition(local = broken) { applied++ } }
        assertThrows(IllegalStateException::class.java) { config.transition(target = RemaxPushAudience.NATURAL) { error("apply failed") } }
        assertThrows(Exception::class.java) { config.transition(remote = mapOf(DemoConfig.GLOBAL to "{")) { applied++ } }
        // applied stays at 2 because neither rejected document reaches its callback, and the
        // failing apply in the audience switch does not count; audience and limit keep their
        // earlier values.
        assertEquals(2, applied)
        assertEquals(RemaxPushAudience.PAID, config.audience)
        assertEquals(32, config.parsed.strategy.policy.frequency.dailyLimit)
        // The overrides survive an encode and decode round trip unchanged.
        assertEquals(config.overrides, DemoConfig.decode(DemoConfig.encode(config.overrides)))
    }

    @Test
    fun aPendingManualSendSuppressesOneBackgroundDispatch() {
        // Traces the gate: a background trigger before any arm is never suppressed. Arming twice
        // and then finishing the older ticket leaves the newer one armed.
        val gate = DemoManualSendGate()
        gate.backgroundTriggered("before")
        assertFalse(gate.suppresses("before"))
        val stale = gate.arm()
        val ticket = gate.arm()
        gate.finish(stale)
        // Only the first background dispatch after arming is suppressed, d1 and not d2, and
        // completing d1 ends its suppression.
        gate.backgroundTriggered("d1")
        gate.backgroundTriggered("d2")
        assertTrue(gate.suppresses("d1"))
        assertFalse(gate.suppresses("d2"))
        gate.completed("d1")
        assertFalse(gate.suppresses("d1"))
        // Finishing the live ticket and arming again, then going foreground, drops the pending
        // send, so d3 is not suppressed.
        gate.finish(ticket)
        gate.arm()
        gate.foreground()
        gate.backgroundTriggered("d3")
        assertFalse(gate.suppresses("d3"))
    }

    @Test
    fun draftsCountChangedLeavesAndBoundIntegers() {
        // Paths are lists of keys, so "a/b" is a single key and not two levels.
        val draft = ParameterDraft("""{"a/b":{"x":1},"list":[1,2],"empty":{}}""")
        assertEquals(1, draft.at(listOf("a/b", "x")))
        // The editor stores integers as Long; the same value is no change.
        draft.set(listOf("a/b", "x"), ParameterDraft.integer("x", "1"))
        assertEquals(0, draft.changedCount())
        draft.set(listOf("a/b", "x"), "1")
        assertEquals(1, draft.changedCount())
        // Moving element 0 to index 1 swaps 1 and 2, changing two leaves on top of the earlier
        // one: 3.
        draft.move(listOf("list"), 0, 1)
        assertEquals(3, draft.changedCount())
        // Removing the empty object adds one more change: 4.
        draft.remove(listOf("empty"))
        assertEquals(4, draft.changedCount())
        // A move onto the same index is rejected, and so is setting the root through an empty
        // path.
        assertThrows(IllegalArgumentException::class.java) { draft.move(listOf("list"), 1, 1) }
        assertThrows(IllegalArgumentException::class.java) { draft.set(emptyList(), 1) }

        // Bounds depend on the key: dailyLimit accepts -1, maxCount rejects it,
        // serviceTimerIntervalMinutes rejects 14, and windowMinutes rejects Int.MAX_VALUE + 1,
        // which sameTypeDuplicateWindowMillis accepts as a Long. A non-integer such as "1.5" fails
        // with IllegalStateException.
        assertEquals(-1L, ParameterDraft.integer("dailyLimit", "-1"))
        assertThrows(IllegalArgumentException::class.java) { ParameterDraft.integer("maxCount", "-1") }
        assertThrows(IllegalArgumentException::class.java) { ParameterDraft.integer("serviceTimerIntervalMinutes", "14") }
        assertThrows(IllegalArgumentException::class.java) { ParameterDraft.integer("windowMinutes", "${Int.MAX_VALUE + 1L}") }
        assertEquals(Int.MAX_VALUE + 1L, ParameterDraft.integer("sameTypeDuplicateWindowMillis", "${Int.MAX_VALUE + 1L}"))
        assertThrows(IllegalStateException::class.java) { ParameterDraft.integer("dailyLimit", "1.5") }
    }

    @Test
    fun theJsonTreeShowsOnlyExpandedRows() {
        // At first only the root is expanded: a collapsed object shows as { … } with its item
        // count, and an empty array stays inline.
        val tree = JsonTree(JSONObject("""{"a":{"b":[1,"x"]},"e":[]}"""))
        assertEquals(listOf("{", "\"a\": { … },  · 1 项", "\"e\": []", "}"), tree.rows().map { it.text })
        tree.toggle(listOf("a"))
        tree.toggle(listOf("a", "b"))
        // With a and a/b expanded there are nine rows, and a comma ends every entry except the
        // last in its container.
        assertEquals(listOf("{", "\"a\": {", "\"b\": [", "1,", "\"x\"", "]", "},", "\"e\": []", "}"), tree.rows().map { it.text })
        // Row 4 is "x", element 1 of b, so array positions appear in the path as index strings.
        assertEquals(listOf("a", "b", "1"), tree.rows()[4].path)
        tree.collapseAll()
        // collapseAll also collapses the root into one row counting its two keys, and expandAll
        // restores all nine rows.
        assertEquals(listOf("{ … }  · 2 项"), tree.rows().map { it.text })
        tree.expandAll()
        assertEquals(9, tree.rows().size)
    }
}
