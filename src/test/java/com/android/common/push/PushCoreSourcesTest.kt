/*
 * Follows every non-timer trigger source through an installed PushCore: activity lifecycle
 * changes, the user-present broadcast, FCM messages through the messaging service and through
 * FcmRetryWorker, and token refresh. It then checks taps and dismissals on the resulting
 * notification. Listeners append to thread-safe lists, and await polls a condition while pumping
 * the main looper. The order matters: the retry worker runs before install to see the missing
 * runtime, and the click and dismissal checks use the notification left after the FCM post.
 */
package com.android.common.push

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lifecycle and unlock sources, FCM token and messages, taps and dismissals. */
@RunWith(RobolectricTestRunner::class)
class PushCoreSourcesTest {
    private val events = CopyOnWriteArrayList<PushDispatchEvent>()
    private val lifecycle = CopyOnWriteArrayList<String>()
    private val tokens = CopyOnWriteArrayList<PushToken>()

    /**
     * Polls for up to 5 seconds, idling the main looper each round so that main-thread callbacks
     * such as lifecycle changes and broadcasts are delivered; it throws with the description on
     * timeout.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * true once any dispatch from that source has reached POSTED.
     */
    private fun posted(source: PushSource) = events.any { it.stage == PushStage.POSTED && it.trigger.source == source }

    /**
     * Builds FcmRetryWorker with an FCM trigger encoded as its input data, carrying the given id.
     * It runs startWork and blocks on the result.
     */
    private fun retryWorker(id: String) = TestListenableWorkerBuilder.from(TestPlans.app, FcmRetryWorker::class.java)
        .setInputData(FcmRetryWorker.encode(PushTrigger(PushSource.FCM, id))).build().startWork().get()

    @Test
    fun lifecycleUnlockFcmTapsAndDismissals() {
        TestPlans.grantNotifications()
        // A retry before install finds no runtime and asks to be run again.
        assertEquals(ListenableWorker.Result.retry(), retryWorker("early"))
        // A duplicate window of 0 lets the background, unlock and FCM triggers each post the same
        // type in quick succession.
        PushCore.install(
            TestPlans.app,
            TestPlans.options,
            TestPlans.plan(PushPolicy(sameTypeDuplicateWindowMillis = 0)),
            eventListener = { if (it is PushDispatchEvent) events += it },
            tokenListener = object : PushTokenListener {
                override fun onToken(token: PushToken) { tokens += token }
            },
            lifecycleListener = object : PushLifecycleListener {
                override fun onForeground(nowMillis: Long) { lifecycle += "foreground" }
                override fun onBackground(nowMillis: Long) { lifecycle += "background" }
            },
        )
        // The initial token arrives asynchronously after install.
        await("token") { tokens.isNotEmpty() }
        assertEquals(TokenSource.INITIAL, PushCore.currentToken!!.source)

        // Before any activity starts, the app has never been in the foreground; setup() drives the
        // activity to resumed, which makes both flags true.
        assertFalse(PushCore.hasEnteredForeground)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(PushCore.isForeground() && PushCore.hasEnteredForeground)
        // Pausing and stopping the only activity moves the app to the background. The listener
        // should have seen exactly one of each transition, and the background transition itself
        // raises an APP_BACKGROUND push.
        activity.pause().stop()
        assertFalse(PushCore.isForeground())
        assertEquals(listOf("foreground", "background"), lifecycle)
        await("background push") { posted(PushSource.APP_BACKGROUND) }

        TestPlans.app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        await("unlock push") { posted(PushSource.DEVICE_UNLOCK) }

        // The intent extras become an FCM message. The assertion at 297 expects google.message_id
        // to become the trigger's id and only the remaining extra, "offer", to become its data.
        Robolectric.buildService(PushFirebaseMessagingService::class.java, Intent().putExtra("google.message_id", "m1").putExtra("offer", "7"))
            .create().startCommand(0, 1)
        await("FCM push") { posted(PushSource.FCM) }
        // Once the runtime exists, the same worker that returned retry before install succeeds.
        assertEquals(ListenableWorker.Result.success(), retryWorker("m2"))
        val fcm = events.first { it.stage == PushStage.POSTED && it.trigger.source == PushSource.FCM }.trigger
        assertEquals(PushTrigger(PushSource.FCM, "m1", mapOf("offer" to "7")), fcm)
        // The refreshed token is padded with spaces; the wait expects the trimmed value, tagged
        // REFRESH.
        Robolectric.buildService(
            PushFirebaseMessagingService::class.java,
            Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, " rotated "),
        ).create().startCommand(0, 2)
        await("refreshed token") { PushCore.currentToken == PushToken("rotated", TokenSource.REFRESH) }

        // Tapping the notification opens its intent, which reports CLICKED once; dismissing it reports DISMISSED.
        val notification = shadowOf(TestPlans.notifications).allNotifications.single()
        // savedIntent is the intent that a tap on the PendingIntent would open.
        val open = shadowOf(notification.contentIntent).savedIntent
        // The first consumption yields a CLICKED event carrying the original request and FCM
        // trigger. The second returns null, so a tap is reported only once per intent.
        val clicked = PushCore.consumeOpenIntent(open)!!
        assertEquals(PushStage.CLICKED to "promo", clicked.stage to clicked.request!!.typeId)
        assertEquals(PushSource.FCM, clicked.trigger.source)
        assertEquals(null, PushCore.consumeOpenIntent(open))
        // Sending the delete intent stands for a swipe-away; the DISMISSED event must carry the
        // same request as the click.
        notification.deleteIntent.send()
        await("dismissal") { events.any { it.stage == PushStage.DISMISSED } }
        assertEquals(clicked.request, events.last().request)
    }
}
