/*
 * Covers the trigger sources that run on timers, and resident notifications. A single event
 * listener records the source of every TRIGGERED event in a thread-safe list, and awaitTrigger
 * polls that list while pumping the main looper. The test goes through three timer sources in
 * turn: WorkManager periodic work, a foreground service driven by its own policy flow, and a
 * resident host that borrows the plan's timer. It also shows, updates and hides resident
 * notifications through the default host and a custom one, checking the reasons returned on
 * misuse.
 */
package com.android.common.push

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Periodic work, foreground-service timers (own and core), resident notifications. */
@RunWith(RobolectricTestRunner::class)
class PushCoreServiceTest {
    /**
     * A bare service that exists only to be passed to bindForegroundService; it supports no
     * binding.
     */
    class TimerService : Service() {
        override fun onBind(intent: Intent?) = null
    }

    /**
     * The listener writes to this list from whichever thread fires the trigger, while the test
     * thread reads it.
     */
    private val triggered = CopyOnWriteArrayList<PushSource>()

    /**
     * Polls for up to 5 seconds. Each round idles the main looper so that work posted to it runs
     * under Robolectric, and check throws with the source's name on timeout.
     */
    private fun awaitTrigger(source: PushSource) {
        val deadline = System.currentTimeMillis() + 5_000
        while (source !in triggered) {
            check(System.currentTimeMillis() < deadline) { "No $source trigger" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private val presentation = NotificationPresentation("alerts", android.R.drawable.ic_dialog_info, "Resident")

    @Test
    fun periodicWorkServiceTimersAndResidents() {
        TestPlans.grantNotifications()
        // With SynchronousExecutor, work runs on the enqueuing thread as soon as its delay is met,
        // with no background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            TestPlans.app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // The 20 ms timer keeps core-timer ticks fast enough for a short poll. The listener
        // records only TRIGGERED events, so whatever happens later in each dispatch does not
        // matter here.
        PushCore.install(
            TestPlans.app,
            TestPlans.options,
            TestPlans.plan(PushPolicy(sameTypeDuplicateWindowMillis = 0), timer = ServiceTimerPolicy(interval = 20.milliseconds)),
            eventListener = { event -> if (event is PushDispatchEvent && event.stage == PushStage.TRIGGERED) triggered += event.trigger.source },
        )

        // result.get() blocks until the enqueue has finished, so the lookup by unique name on the
        // next line finds the work.
        PushCore.schedulePeriodic(TestPlans.app).result.get()
        val work = WorkManager.getInstance(TestPlans.app).getWorkInfosForUniqueWork("push_core_periodic_trigger").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Marking the initial delay as met makes the periodic worker run at once, which should
        // raise a PERIODIC_WORK trigger.
        WorkManagerTestInitHelper.getTestDriver(TestPlans.app)!!.setInitialDelayMet(work.id)
        awaitTrigger(PushSource.PERIODIC_WORK)

        // A service bound to its own policies ticks until its flow turns null.
        val service = Robolectric.buildService(TimerService::class.java).create().get()
        // The service ticks at the interval held by this flow; null stops it.
        val policies = MutableStateFlow<ServiceTimerPolicy?>(ServiceTimerPolicy(interval = 20.milliseconds))
        PushCore.bindForegroundService(service, policies)
        awaitTrigger(PushSource.SERVICE_TIMER)
        policies.value = null
        // The first sleep lets any tick already in flight land before the clear. Over the second
        // 100 ms, a 20 ms timer still running would fire several times, so an empty result shows
        // the timer has stopped.
        Thread.sleep(100)
        triggered.clear()
        Thread.sleep(100)
        assertTrue(PushSource.SERVICE_TIMER !in triggered)
        PushCore.unbindForegroundService(service)

        // The default host posts resident notifications itself.
        val shown = PushCore.showResident("wallet", presentation)
        assertTrue(shown.successful)
        val id = shown.notificationId!!
        assertEquals("Resident", shadowOf(shadowOf(TestPlans.notifications).getNotification(id)).contentTitle)
        // A tap must not cancel a notification the controller still tracks.
        assertEquals(0, shadowOf(TestPlans.notifications).getNotification(id).flags and Notification.FLAG_AUTO_CANCEL)
        assertTrue(PushCore.updateResident("wallet", presentation.copy(title = "Updated")).successful)
        assertEquals("Updated", shadowOf(shadowOf(TestPlans.notifications).getNotification(id)).contentTitle)
        assertTrue(PushCore.hideResident("wallet").successful)
        assertEquals(null, shadowOf(TestPlans.notifications).getNotification(id))
        // Once hidden, the id is no longer tracked, so an update is refused rather than
        // re-posting.
        assertEquals("not_active", PushCore.updateResident("wallet", presentation).reason)

        // A host that opts into the core timer gets the plan's timer while it holds a slot.
        val host = object : ResidentHost {
            val notifications = mutableMapOf<Int, Notification>()
            override val useCoreTimer = true
            override fun show(id: Int, notification: Notification) { notifications[id] = notification }
            override fun update(id: Int, notification: Notification) { notifications[id] = notification }
            override fun remove(id: Int) { notifications -= id }
        }
        // Clearing first means only a tick that comes after the host takes its slot can satisfy
        // the wait.
        triggered.clear()
        assertTrue(PushCore.showResident("player", presentation, host).successful)
        awaitTrigger(PushSource.SERVICE_TIMER)
        // A host holds one resident at a time, so a second id on the same host is refused.
        assertEquals("host_in_use", PushCore.showResident("other", presentation, host).reason)
        // The delegating wrapper forwards every call but is a different object, so the controller
        // refuses it: the host that showed a resident must be the one that hides it.
        assertEquals("host_mismatch", PushCore.hideResident("player", object : ResidentHost by host {}).reason)
        assertTrue(PushCore.hideResident("player", host).successful)
        // The successful hide called remove on the host, which emptied its map.
        assertTrue(host.notifications.isEmpty())
    }
}
