/*
 * Runs retry attempts for FCM push triggers as WorkManager jobs. enqueue turns a trigger into
 * input Data and schedules unique work keyed by its event id. Each run decodes the trigger and
 * passes it, with its attempt number, to PushRuntime.fcmDelivery.retry. The outcome then maps onto
 * WorkManager's success, retry or failure. encode and decode must agree on the two keys below.
 */
package com.android.common.push

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

public class FcmRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Input that cannot be decoded ends the work as failed, with no backoff retry.
        val trigger = decode(inputData) ?: return Result.failure()
        return when (
            PushRuntime.fcmDelivery.retry(
                trigger = trigger,
                attemptNumber = runAttemptCount + 1,
            )
        ) {
            FcmDelivery.RetryResult.SUCCESS -> Result.success()
            FcmDelivery.RetryResult.RETRY -> Result.retry()
            FcmDelivery.RetryResult.FAILED -> Result.failure()
        }
    }

    public companion object {
        private const val PAYLOAD = "payload"
        private const val ID = "event_id"

        /**
         * A trigger without an external event id makes requireNotNull throw here, before anything
         * is enqueued.
         */
        internal fun encode(trigger: PushTrigger): Data =
            Data.Builder()
                .putString(ID, requireNotNull(trigger.externalEventId))
                .putString(PAYLOAD, JSONObject(trigger.data).toString())
                .build()

        /**
         * A missing key or malformed JSON throws inside runCatching and becomes null. The rebuilt
         * trigger always has source FCM.
         */
        internal fun decode(data: Data): PushTrigger? = runCatching {
            val json = JSONObject(requireNotNull(data.getString(PAYLOAD)))
            PushTrigger(
                source = PushSource.FCM,
                externalEventId = requireNotNull(data.getString(ID)),
                data = json.keys().asSequence().associateWith { json.getString(it) },
            )
        }.getOrNull()

        internal suspend fun enqueue(context: Context, trigger: PushTrigger) {
            withContext(Dispatchers.IO) {
                // Retries back off exponentially from a 10 second base.
                val request = OneTimeWorkRequest.Builder(FcmRetryWorker::class.java)
                    .setInputData(encode(trigger))
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                    .build()
                // KEEP ignores a new request while work for the same event id is still pending, so
                // duplicate pushes do not queue duplicate retries. The result is awaited for up to
                // 2 seconds, a blocking wait kept on Dispatchers.IO.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("push_core_fcm:${requireNotNull(trigger.externalEventId)}", ExistingWorkPolicy.KEEP, request)
                    .result.get(2, TimeUnit.SECONDS)
            }
        }
    }
}
