/*
 * Delivers a push trigger through the injected dispatch function under a timeout. If the first
 * inline attempt fails, the trigger goes to the injected retry scheduler. Later scheduled runs
 * call retry with a rising attempt number until delivery succeeds or the attempt cap is reached.
 * Errors, timeouts and exhaustion go to the report callback with a short reason code.
 */
package com.android.common.push

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

public class FcmDelivery internal constructor(
    private val dispatch: suspend (PushTrigger) -> PushResult,
    private val scheduleRetry: suspend (PushTrigger) -> Unit,
    private val report: (PushTrigger, String, Throwable?) -> Unit,
    private val inlineTimeoutMillis: Long = 8_000,
    private val retryTimeoutMillis: Long = 30_000,
    private val maxRetryAttempts: Int = 3,
) {
    public suspend fun receive(trigger: PushTrigger) {
        // Only a failed inline attempt schedules a retry. A scheduling error is reported rather
        // than thrown, so receive itself does not fail.
        if (!attempt(trigger, inlineTimeoutMillis)) {
            try {
                scheduleRetry(trigger)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(trigger, "fcm_retry_schedule_error", e)
            }
        }
    }

    public suspend fun retry(trigger: PushTrigger, attemptNumber: Int): RetryResult {
        val retryTrigger = trigger.copy(retryAttempt = attemptNumber)
        if (attempt(retryTrigger, retryTimeoutMillis)) return RetryResult.SUCCESS
        // With the default cap of 3, a failed attempt 1 or 2 returns RETRY, while a failed attempt
        // 3 reports exhaustion and returns FAILED.
        if (attemptNumber < maxRetryAttempts) return RetryResult.RETRY
        report(retryTrigger, "fcm_retry_exhausted", null)
        return RetryResult.FAILED
    }

    private suspend fun attempt(trigger: PushTrigger, timeoutMillis: Long): Boolean {
        val result = try {
            // withTimeoutOrNull gives null on timeout. That is the only way result becomes null,
            // since dispatch returns a non-null PushResult.
            withTimeoutOrNull(timeoutMillis) { dispatch(trigger) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            report(trigger, "dispatch_error", e)
            return false
        }
        if (result == null) report(trigger, "fcm_timeout", null)
        // A skip caused by a missing runtime or a dispatch failure counts as an undelivered push.
        return result != null && result.skippedReason !in setOf("runtime_unavailable", "dispatch_error")
    }

    public enum class RetryResult { SUCCESS, RETRY, FAILED }
}
