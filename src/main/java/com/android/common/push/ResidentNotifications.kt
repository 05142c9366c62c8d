package com.android.common.push

import android.app.Notification
import java.util.UUID

/**
 * Each call creates fresh random request and correlation ids and a manual dry-run request, so
 * built notifications never share ids.
 */
public fun AndroidNotificationPublisher.buildResident(
    slotId: String,
    presentation: NotificationPresentation,
): Notification = build(
    request = PushRequest(
        requestId = UUID.randomUUID().toString(),
        correlationId = UUID.randomUUID().toString(),
        trigger = PushTrigger(source = PushSource.MANUAL),
        slotId = slotId,
        createdAt = System.currentTimeMillis(),
        dryRun = true,
    ),
    candidate = PushCandidate(),
    presentation = presentation,
)
