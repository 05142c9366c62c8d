/*
 * Runs one periodic trigger through PushRuntime and waits for its outcome.
 */
package com.android.common.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PushPeriodicWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val result = PushRuntime.triggerAndAwait(
            PushTrigger(source = PushSource.PERIODIC_WORK)
        )
        // Only an unavailable runtime asks WorkManager to retry; any other skip or outcome counts
        // as done.
        return if (result.skippedReason == "runtime_unavailable") {
            Result.retry()
        } else {
            Result.success()
        }
    }
}
