package com.android.common.push

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Process-wide runtime: joins the app's lifecycle, device unlock and FCM to the dispatch that
 * install hands in.
 */
internal object PushRuntime {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var dispatch: (suspend (PushTrigger) -> PushResult)? = null

    @Volatile
    private var fcm = false

    private lateinit var context: Context

    // Activities started and not yet stopped; the app is in the foreground while any is.
    @Volatile
    private var started = 0

    @Volatile
    var hasEnteredForeground = false
        private set

    val fcmDelivery = FcmDelivery(
        dispatch = ::triggerAndAwait,
        scheduleRetry = { trigger -> FcmRetryWorker.enqueue(context, trigger) },
        report = { trigger, reason, error ->
            PushEvents.emit(PushDispatchEvent(PushStage.FAILED, UUID.randomUUID().toString(), trigger, reason = reason, error = error))
        },
    )

    fun install(
        context: Context,
        sources: PushSourceOptions,
        lifecycleListener: PushLifecycleListener,
        tokenListener: PushTokenListener?,
        dispatch: suspend (PushTrigger) -> PushResult,
    ) {
        val app = context.applicationContext
        this.context = app
        (app as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) {
                    hasEnteredForeground = true
                    lifecycleListener.onForeground(System.currentTimeMillis())
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) {
                    lifecycleListener.onBackground(System.currentTimeMillis())
                    if (sources.appBackground) trigger(PushTrigger(PushSource.APP_BACKGROUND))
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        if (sources.deviceUnlock) {
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = trigger(PushTrigger(PushSource.DEVICE_UNLOCK))
            }, IntentFilter(Intent.ACTION_USER_PRESENT))
        }
        this.dispatch = dispatch
        fcm = sources.fcm
        if (fcm) {
            tokenListener?.let(PushTokens::addListener)
            PushTokens.initialize(app)
        }
    }

    fun isReady(): Boolean = dispatch != null

    fun isForeground(): Boolean = started > 0

    /** Fire and forget on the runtime's own scope. */
    fun trigger(trigger: PushTrigger) {
        scope.launch { triggerAndAwait(trigger) }
    }

    suspend fun triggerAndAwait(trigger: PushTrigger): PushResult =
        dispatch?.invoke(trigger) ?: PushResult(skippedReason = "runtime_unavailable")

    /** Called on the messaging service's worker thread, which the delivery may hold up to its timeout. */
    fun receive(message: RemoteMessage) {
        if (!fcm) return
        runBlocking {
            fcmDelivery.receive(PushTrigger(PushSource.FCM, externalEventId = message.messageId, data = message.data))
        }
    }
}
