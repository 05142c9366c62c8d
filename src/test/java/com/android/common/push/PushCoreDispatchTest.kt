/*
 * Runs one install-to-cancel sequence against the default test plan. A manual trigger with an
 * external event id should post a notification and emit a fixed order of dispatch stages. That
 * post then drives the duplicate reasons, until cancel and clearDeliveryRecords remove both the
 * notification and the stored history. Each assertion depends on the state the step before it left
 * behind.
 */
package com.android.common.push

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Install, dispatch a trigger into a posted notification, eligibility, records and cancel. */
@RunWith(RobolectricTestRunner::class)
class PushCoreDispatchTest {
    @Test
    fun installTriggerAndCheckEligibility() = runBlocking {
        TestPlans.grantNotifications()
        val events = mutableListOf<PushEvent>()
        // The install is expected to create the "alerts" channel, which is checked on the next
        // line.
        PushCore.install(TestPlans.app, TestPlans.options, TestPlans.plan(), eventListener = { events += it })
        assertNotNull(TestPlans.notifications.getNotificationChannel("alerts"))

        // A null result means the type is eligible.
        assertEquals(null, PushCore.checkEligibility("promo", PushTrigger(PushSource.MANUAL)))
        val result = PushCore.triggerAndAwait(PushTrigger(PushSource.MANUAL, externalEventId = "e1"))
        assertEquals(listOf("promo"), result.postedTypes)
        val posted = shadowOf(TestPlans.notifications).allNotifications.single()
        assertEquals("Title promo", shadowOf(posted).contentTitle)
        // This is the expected stage order for one type that is allowed, rendered, committed and
        // posted.
        assertEquals(
            listOf(PushStage.TRIGGERED, PushStage.INTERCEPTING, PushStage.ALLOWED, PushStage.RENDERING, PushStage.COMMITTING, PushStage.POSTED, PushStage.COMPLETED),
            events.filterIsInstance<PushDispatchEvent>().map { it.stage },
        )
        // The same external event is a duplicate, and the same type within the window is too.
        assertEquals("duplicate", PushCore.triggerAndAwait(PushTrigger(PushSource.MANUAL, externalEventId = "e1")).skippedReason)
        // Even without an external id, the type posted moments ago still falls inside the default
        // plan's same-type window.
        assertEquals("concurrent_duplicate", PushCore.checkEligibility("promo", PushTrigger(PushSource.MANUAL)))
        // A type id that is absent from the plan is refused before any other check.
        assertEquals("type_not_registered", PushCore.checkEligibility("other", PushTrigger(PushSource.MANUAL)))

        PushCore.cancel("promo")
        assertEquals(0, shadowOf(TestPlans.notifications).allNotifications.size)
        // true here means nothing blocked the clear; the rules test shows a pending discard makes
        // it return false.
        assertEquals(true, PushCore.clearDeliveryRecords())
        // After clearing, both the seen id "e1" and the type's last post are forgotten, so the old
        // event id is eligible again.
        assertEquals(null, PushCore.checkEligibility("promo", PushTrigger(PushSource.MANUAL, externalEventId = "e1")))
    }
}
