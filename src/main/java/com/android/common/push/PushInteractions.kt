/*
 * Carries a dispatch event through an Intent. attach packs the request, the trigger and the
 * candidate attributes into one Bundle extra. consume reads that extra back, rebuilds the event
 * with the given stage and emits it through PushEvents. consumeOpenIntent uses it for opened
 * notifications and produces CLICKED events.
 */
package com.android.common.push

import android.content.Intent
import android.os.Bundle

object PushInteractions {
    private const val EXTRA = "com.android.common.push.EVENT"

    /**
     * Throws if the event has no request, and a null candidate is stored as an empty attributes
     * bundle.
     */
    internal fun attach(intent: Intent, event: PushDispatchEvent) {
        val request = requireNotNull(event.request)
        intent.putExtra(EXTRA, Bundle().apply {
            putString("dispatch", request.dispatchId)
            putString("notification", request.notificationId)
            putString("source", event.trigger.source.name)
            putString("external", event.trigger.externalEventId)
            putInt("retry_attempt", event.trigger.retryAttempt)
            putString("type", request.typeId)
            putLong("time", request.nowMillis)
            putBoolean("resident", request.isResident)
            putBundle("attributes", event.candidate?.attributes.orEmpty().toBundle())
            putBundle("trigger_data", event.trigger.data.toBundle())
        })
    }

    fun consumeOpenIntent(intent: Intent?): PushDispatchEvent? =
        consume(intent, PushStage.CLICKED)

    internal fun consume(intent: Intent?, stage: PushStage): PushDispatchEvent? {
        val bundle = runCatching { intent?.getBundleExtra(EXTRA) }.getOrNull() ?: return null
        // The extra is removed before parsing, so a second consume of the same intent finds no
        // bundle and returns null, and one intent emits at most one event.
        if (runCatching { intent?.removeExtra(EXTRA) }.isFailure) return null
        // A missing source, dispatch, notification or type, or an unknown source name, throws
        // inside runCatching, so null is returned and nothing is emitted; a missing retry_attempt
        // or time reads as 0.
        val event = runCatching {
            val source = PushSource.valueOf(checkNotNull(bundle.getString("source")))
            val trigger = PushTrigger(
                source = source,
                externalEventId = bundle.getString("external"),
                data = bundle.getBundle("trigger_data").strings(),
                retryAttempt = bundle.getInt("retry_attempt"),
            )
            val request = PushRequest(
                dispatchId = checkNotNull(bundle.getString("dispatch")),
                notificationId = checkNotNull(bundle.getString("notification")),
                trigger = trigger,
                typeId = checkNotNull(bundle.getString("type")),
                nowMillis = bundle.getLong("time"),
                isResident = bundle.getBoolean("resident"),
            )
            val candidate = PushCandidate(attributes = bundle.getBundle("attributes").strings())
            PushDispatchEvent(stage, request.dispatchId, trigger, request, candidate)
        }.getOrNull() ?: return null
        PushEvents.emit(event)
        return event
    }

    private fun Map<String, String>.toBundle(): Bundle = Bundle().also { bundle ->
        forEach { (key, value) -> bundle.putString(key, value) }
    }

    /**
     * A null bundle gives an empty map, and keys whose value is not a String map to an empty
     * string.
     */
    private fun Bundle?.strings(): Map<String, String> = this
        ?.keySet()
        ?.associateWith { key -> getString(key).orEmpty() }
        .orEmpty()
}
