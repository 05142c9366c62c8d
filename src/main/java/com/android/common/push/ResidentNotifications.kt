package com.android.common.push

import android.app.Notification
import java.util.UUID

/**
 * Each call creates fresh random dispatch and notification ids and a manual resident request, so
 * built notifications never share ids.
 */
public fun AndroidNotificationPublisher.buildResident(
    slotId: String,
    presentation: NotificationPresentation,
): Notification = build(
    request = PushRequest(
        dispatchId = UUID.randomUUID().toString(),
        notificationId = UUID.randomUUID().toString(),
        trigger = PushTrigger(source = PushSource.MANUAL),
        typeId = slotId,
        nowMillis = System.currentTimeMillis(),
        isResident = true,
    ),
    candidate = PushCandidate(),
    presentation = presentation,
)
