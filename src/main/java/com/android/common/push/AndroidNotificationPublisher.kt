/*
 * Checks whether notifications can be shown, then posts, builds and cancels them through the
 * platform NotificationManager. blockedReason must return null before post does anything; post
 * then turns the slot into a tag and id key, builds the notification and hands it to notify. build
 * fills in NotificationCompat content, adds optional custom views under a decorated style, and
 * attaches tap and dismiss pending intents that each carry a POSTED dispatch event. cancel and
 * cancelType use the same key rule, so a later post to the same slot replaces the earlier
 * notification and cancel removes it.
 */
package com.android.common.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class AndroidNotificationPublisher(
    context: Context,
    private val tagPrefix: String = "push-core",
    private val notificationId: Int = 1,
) : PushPublisher {
    /**
     * Stores the application context instead of the one passed in, so the publisher holds no
     * shorter-lived context.
     */
    private val context = context.applicationContext
    /**
     * The getter fetches the system service again on every access instead of caching it.
     */
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    fun createChannels(channels: List<NotificationChannel>) = manager.createNotificationChannels(channels)

    override fun isAllowed(): Boolean = notificationsAllowed(context)

    /**
     * Runs the checks in order and returns the first reason that applies, or null when posting may
     * go ahead. The group check runs only on API 28 and above, where channel groups have a blocked
     * state.
     */
    override fun blockedReason(presentation: NotificationPresentation): String? {
        if (!isAllowed()) return "permission_denied"
        val channel = manager.getNotificationChannel(presentation.channelId) ?: return "channel_missing"
        if (channel.importance == NotificationManager.IMPORTANCE_NONE) return "channel_disabled"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            channel.group != null &&
            manager.getNotificationChannelGroup(channel.group)?.isBlocked == true
        ) return "channel_disabled"
        return null
    }

    override fun post(
        request: PushRequest,
        candidate: PushCandidate,
        presentation: NotificationPresentation,
    ): NotificationKey {
        // Throws IllegalStateException when anything blocks posting, so callers that must not fail
        // should ask blockedReason first.
        check(blockedReason(presentation) == null) { "Notification permission or channel unavailable" }
        // With the defaults, slot "promo" gives tag "push-core:promo" and id 1, so every slot
        // shares the id and differs only by tag.
        val key = keyForSlot(request.slotId)
        manager.notify(key.tag, key.id, build(request, candidate, presentation))
        return key
    }

    internal fun build(
        request: PushRequest,
        candidate: PushCandidate,
        presentation: NotificationPresentation,
    ): Notification {
        val event = PushDispatchEvent(
            stage = PushStage.POSTED,
            dispatchId = request.dispatchId,
            trigger = request.trigger,
            request = request,
            candidate = candidate,
        )
        val builder = NotificationCompat.Builder(context, presentation.channelId)
            .setSmallIcon(presentation.smallIcon)
            .setContentTitle(presentation.title)
            .setContentText(presentation.text)
            .setCategory(presentation.category)
            .setVisibility(presentation.visibility)
            .setPriority(presentation.priority)
            .setAutoCancel(presentation.autoCancel)
            .setOnlyAlertOnce(presentation.onlyAlertOnce)
            .setOngoing(presentation.ongoing)
            .setSilent(presentation.silent)
        presentation.color?.let(builder::setColor)
        presentation.badgeNumber?.let(builder::setNumber)
        presentation.views.collapsed?.let(builder::setCustomContentView)
        presentation.views.expanded?.let(builder::setCustomBigContentView)
        presentation.views.headsUp?.let(builder::setCustomHeadsUpContentView)
        // The decorated style is set only when the views differ from a default NotificationViews,
        // that is, when some custom view was given.
        if (presentation.views != NotificationViews()) {
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        }

        presentation.openIntent?.let { raw ->
            // The category keeps the pending intent distinct per notification.
            val intent = Intent(raw).addCategory("com.android.common.push.${request.notificationId}")
            // The POSTED event rides along in the intent so a tap can be linked back to this
            // dispatch.
            PushInteractions.attach(intent, event)
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        // Both pending intents use request code 0 with FLAG_UPDATE_CURRENT, so the
        // per-notification action keeps each dismiss intent distinct instead of overwriting
        // another's extras.
        val dismiss = Intent(context, PushDismissReceiver::class.java)
            .setAction("com.android.common.push.dismiss.${request.notificationId}")
        PushInteractions.attach(dismiss, event)
        builder.setDeleteIntent(
            PendingIntent.getBroadcast(
                context,
                0,
                dismiss,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        return builder.build()
    }

    override fun cancel(key: NotificationKey) = manager.cancel(key.tag, key.id)

    /**
     * The type id is used directly as the slot id, so this removes whatever was last posted to
     * that slot.
     */
    internal fun cancelType(typeId: String) = cancel(keyForSlot(typeId))

    private fun keyForSlot(slotId: String): NotificationKey = NotificationKey("$tagPrefix:$slotId", notificationId)
}
