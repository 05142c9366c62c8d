/*
 * Checks the rules ResidentController applies to who may show, update and hide a resident slot,
 * using an in-memory Host whose shown map mirrors what is on screen. Every controller built here
 * shares the same SharedPreferencesResidentIds store, so a second controller sees the slot records
 * the first one wrote, as after a process restart. The bound list records the host bind and unbind
 * callbacks in the order they fire. The optional reenter hook calls back into the same controller
 * from inside its SHOWN event.
 */
package com.android.common.push

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Resident host ownership: hosted slots, host errors, reentrancy and blocked channels. */
@RunWith(RobolectricTestRunner::class)
class ResidentControllerTest {
    /**
     * With failShow set, show throws an IllegalStateException from check before it records
     * anything, so a failed show leaves shown unchanged; update and remove never fail.
     */
    private class Host(val failShow: Boolean = false) : ResidentHost {
        val shown = mutableMapOf<Int, Notification>()
        override fun show(id: Int, notification: Notification) { check(!failShow) { "host down" }; shown[id] = notification }
        override fun update(id: Int, notification: Notification) { shown[id] = notification }
        override fun remove(id: Int) { shown -= id }
    }

    private val ids = SharedPreferencesResidentIds(TestPlans.app, "test")
    private val presentation = NotificationPresentation("alerts", 1)
    private val bound = mutableListOf<String>()

    /**
     * The controller is lateinit because the event lambda must capture it before the constructor
     * returns. The channel check returns blocked, where null means the channel is open, and the
     * notification factory always builds an empty Notification.
     */
    private fun controller(defaultHost: Host = Host(), blocked: String? = null, reenter: ((ResidentController) -> Unit)? = null): ResidentController {
        lateinit var controller: ResidentController
        controller = ResidentController(
            ids, defaultHost, { blocked }, { _, _ -> Notification() },
            { event -> if (event.stage == ResidentStage.SHOWN) reenter?.invoke(controller) },
            onHostBound = { bound += "bound" }, onHostUnbound = { bound += "unbound" },
        )
        return controller
    }

    @Test
    fun aSlotShownByAHostNeedsThatHost() {
        val host = Host()
        val first = controller()
        // A successful show carries a notificationId, so the !! throws if the host path did not
        // produce one.
        val id = first.show("player", presentation, host).notificationId!!
        assertEquals(setOf(id), host.shown.keys)
        assertEquals(listOf("bound"), bound)
        // After a restart the slot still belongs to a host, so neither the default host nor a bare hide may take it.
        val restarted = controller()
        assertEquals("host_required", restarted.show("player", presentation, null).reason)
        assertEquals("host_required", restarted.hide("player", null).reason)
        assertEquals("host_mismatch", restarted.hide("player", host).reason)
        // Only the controller and host that showed the slot can free it, and freeing it fires the
        // unbind callback after the earlier bind.
        assertTrue(first.hide("player", host).successful)
        assertTrue(host.shown.isEmpty())
        assertEquals(listOf("bound", "unbound"), bound)
        // Once the hosted slot is freed, a show without a host goes through the default host
        // again.
        assertTrue(restarted.show("player", presentation, null).successful)
    }

    @Test
    fun failuresLeaveNoSession() {
        val failed = controller().show("wallet", presentation, Host(failShow = true))
        assertEquals("host_error", failed.reason)
        // The failed wallet show left no session, so a fresh controller has nothing to update.
        assertEquals("not_active", controller().update("wallet", presentation, null).reason)
        assertEquals("channel_disabled", controller(blocked = "channel_disabled").show("wallet", presentation, null).reason)
        var nested: ResidentResult? = null
        // The nested show runs from the SHOWN event, while the outer show is still in progress, so
        // the outer call succeeds and the inner one is refused.
        assertTrue(controller(reenter = { nested = it.show("wallet", presentation, null) }).show("wallet", presentation, null).successful)
        assertEquals("operation_in_progress", nested!!.reason)
    }
}
