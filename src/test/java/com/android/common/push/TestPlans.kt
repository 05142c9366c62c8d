/*
 * Shared Robolectric fixtures for push tests: the application, its NotificationManager, a
 * notification permission grant, a configurable PushHandler and a plan builder. The plan registers
 * every type in the map with the same handler. By default its flow lists those types in the map's
 * iteration order, and the service timer is off.
 */
package com.android.common.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared fixtures: a handler that allows every request, and plans built from it. */
internal object TestPlans {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val notifications: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    class Handler(
        val channelId: String = "alerts",
        val onceKey: String? = null,
        val reject: String? = null,
    ) : PushHandler {
        // A non-null reject turns into a Reject carrying that reason; otherwise every request is
        // allowed with the title "Title " plus its typeId and the body "Body".
        override suspend fun intercept(request: PushRequest): PushInterception =
            reject?.let(PushInterception::Reject)
                ?: PushInterception.Allow(PushCandidate(onceKey = onceKey, content = PushContent("Title ${request.typeId}", "Body")))

        // The !! calls throw when the candidate carries no content. If the package has no launch
        // intent, a bare Intent("open") is used, so openIntent is never null.
        override suspend fun render(request: PushRequest, candidate: PushCandidate) = NotificationPresentation(
            channelId = channelId,
            smallIcon = android.R.drawable.ic_dialog_info,
            title = candidate.content!!.title,
            text = candidate.content!!.body,
            openIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: android.content.Intent("open"),
        )
    }

    fun plan(
        policy: PushPolicy = PushPolicy(),
        types: Map<String, PushTypePolicy> = mapOf("promo" to PushTypePolicy()),
        handler: PushHandler = Handler(),
        flow: List<String> = types.keys.toList(),
        timer: ServiceTimerPolicy = ServiceTimerPolicy(enabled = false),
    ) = PushPlan(policy, types.map { (id, type) -> PushRegistration(id, type, handler) }, PushFlow(flow), timer = timer)

    /**
     * Its single "alerts" channel matches the Handler's default channelId.
     */
    val options = PushCoreOptions(channels = listOf(ChannelConfig("alerts", "Alerts", ChannelImportance.HIGH)))
}
