package com.android.common.push

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** FcmDelivery's retry decisions. */
class FcmDeliveryTest {
    private val message = PushTrigger(PushSource.FCM, "m1")
    private val scheduled = mutableListOf<PushTrigger>()
    private val reports = mutableListOf<String>()

    private fun delivery(scheduleFails: Boolean = false, dispatch: suspend (PushTrigger) -> PushResult) = FcmDelivery(
        dispatch = dispatch,
        scheduleRetry = { check(!scheduleFails) { "no work manager" }; scheduled += it },
        report = { _, reason, _ -> reports += reason },
        inlineTimeoutMillis = 50,
    )

    @Test
    fun anUndeliveredMessageIsRetriedLater() = runBlocking {
        delivery { PushResult(skippedReason = "quiet_hours") }.receive(message)
        delivery { PushResult(listOf("a")) }.receive(message)
        assertEquals(emptyList<PushTrigger>(), scheduled)
        delivery { PushResult(skippedReason = "runtime_unavailable") }.receive(message)
        delivery { error("boom") }.receive(message)
        delivery { delay(1_000); PushResult() }.receive(message)
        assertEquals(listOf(message, message, message), scheduled)
        assertEquals(listOf("dispatch_error", "fcm_timeout"), reports)
        delivery(scheduleFails = true) { PushResult(skippedReason = "dispatch_error") }.receive(message)
        assertEquals("fcm_retry_schedule_error", reports.last())
    }

    @Test
    fun retriesStopAtTheThirdAttempt() = runBlocking {
        val attempts = mutableListOf<Int>()
        val failing = delivery { attempts += it.retryAttempt; PushResult(skippedReason = "runtime_unavailable") }
        assertEquals(FcmDelivery.RetryResult.RETRY, failing.retry(message, 1))
        assertEquals(FcmDelivery.RetryResult.RETRY, failing.retry(message, 2))
        assertEquals(FcmDelivery.RetryResult.FAILED, failing.retry(message, 3))
        assertEquals(listOf(1, 2, 3), attempts)
        assertEquals(listOf("fcm_retry_exhausted"), reports)
        assertEquals(FcmDelivery.RetryResult.SUCCESS, delivery { PushResult(listOf("a")) }.retry(message, 1))
    }
}
