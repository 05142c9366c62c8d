/*
 * Keeps one named periodic WorkManager job running PushPeriodicWorker. With enabled false it
 * cancels that job. Otherwise it enqueues with UPDATE, so a job already under the name is changed
 * in place and not duplicated.
 */
package com.android.common.push

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PushPeriodicScheduler {

    fun schedule(
        context: Context,
        enabled: Boolean = true,
        intervalMinutes: Long = 30L,
        uniqueWorkName: String = "push_core_periodic_trigger"
    ): Operation {
        // WorkManager rejects periodic intervals under 15 minutes, so this fails before any job is
        // cancelled or enqueued.
        require(intervalMinutes >= 15L)
        val workManager = WorkManager.getInstance(context)
        if (!enabled) return workManager.cancelUniqueWork(uniqueWorkName)

        // The first run also waits a full interval, so scheduling never fires an immediate run.
        val request = PeriodicWorkRequest.Builder(
            PushPeriodicWorker::class.java,
            intervalMinutes,
            TimeUnit.MINUTES
        )
            .setInitialDelay(intervalMinutes, TimeUnit.MINUTES)
            .build()
        return workManager.enqueueUniquePeriodicWork(
            uniqueWorkName,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
