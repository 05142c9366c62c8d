package com.android.common.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The config parser's rejections and the quiet-hours clock. */
class PushConfigParserTest {
    private val global = """{"groupFrequencies":{"g":{"dailyLimit":1}}}"""
    private val policy = """{"types":{"a":{"triggers":["MANUAL"],"frequencyGroupIds":["g"]}},"flow":{"priority":["a"]}}"""
    private val content = """{"types":{"a":{"variants":{"default":{"en":{"title":"T"}}}}}}"""

    @Test
    fun documentsThatBreakARuleAreRejected() {
        val rejected = listOf(
            { PushCore.parseGlobal("""{"paid":{}}""") },
            { PushCore.parseGlobal("""{"firstInstallDelayMinutes":-1}""") },
            { PushCore.parseGlobal("""{"dailyLimit":"1.5"}""") },
            { PushCore.parseGlobal("""{"enabled":"TRUE"}""") },
            { PushCore.parseGlobal("""{"timer":{"serviceTimerIntervalMinutes":14}}""") },
            { PushCore.parseGlobal("""{"quietHours":{"start":"7:00","end":"08:00"}}""") },
            { PushCore.parseGlobal("""{"rollingWindows":[{"windowMinutes":0,"maxCount":1}]}""") },
            { PushCore.parsePolicy("""{"types":{},"flows":[]}""") },
            { PushCore.parsePolicy("""{"types":{"a":{"triggers":["MANUAL"]}},"flow":{"priority":["b"]}}""") },
            { PushCore.parsePolicy("""{"types":{"a":{"triggers":["MANUAL"]}},"flow":{"priority":[],"triggers":[]}}""") },
            { PushCore.parsePolicy("""{"types":{"__push_core_x":{"triggers":[]}},"flow":{"priority":[]}}""") },
            { PushCore.parsePolicy("""{"types":{"a":{"triggers":["MANUAL","MANUAL"]}},"flow":{"priority":[]}}""") },
            { PushCore.parseContent("""{"types":{"a":{"variants":{"default":{"en":{"cta":"Go"}}}}}}""") },
            { PushCore.parseContent("""{"types":{"a":{"variants":{"default":{"en-US":{"title":"T"},"en_us":{"title":"T"}}}}}}""") },
            { PushCore.parseConfig(PushConfigDocuments("{}", policy, content)) },
            { PushCore.parseConfig(PushConfigDocuments(global, policy, """{"types":{"b":{"variants":{"default":{"en":{"title":"T"}}}}}}""")) },
            { PushCore.parseConfig(PushConfigDocuments(global, policy, """{"types":{}}""")) },
        )
        rejected.forEachIndexed { index, parse -> assertThrows("case $index", Exception::class.java) { parse() } }
    }

    @Test
    fun aConfigFailureIsReportedOnceWithItsDocuments() {
        val reported = mutableListOf<PushConfigEvent>()
        PushCore.setEventListener { if (it is PushConfigEvent) reported += it }
        assertThrows(IllegalArgumentException::class.java) { PushCore.parseConfig(PushConfigDocuments("{}", policy, content)) }
        assertEquals(listOf("push_global_config", "push_policy_config"), reported.single().context.parameterKeys)
        assertEquals("validateGroups", reported.single().context.operation)
        val parsed = PushCore.parseConfig(PushConfigDocuments(global, policy, content))
        assertEquals("View now", PushCore.resolveContent(parsed, "a")!!.extras["cta"])
        assertEquals("T", PushCore.resolveContent(parsed, "a")!!.extras["compactText"])
    }

    @Test
    fun quietHoursWrapPastMidnight() {
        val night = QuietHours("22:00", "07:00")
        assertTrue(23 * 60 in night && 0 in night && 6 * 60 + 59 in night)
        assertFalse(7 * 60 in night || 12 * 60 in night || 21 * 60 + 59 in night)
        val day = QuietHours("09:00", "17:00")
        assertTrue(9 * 60 in day && 17 * 60 - 1 in day)
        assertFalse(17 * 60 in day || 8 * 60 in day)
        assertFalse(12 * 60 in QuietHours("12:00", "12:00"))
        assertThrows(IllegalArgumentException::class.java) { QuietHours("24:00", "07:00") }
    }
}
