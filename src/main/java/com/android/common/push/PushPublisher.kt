package com.android.common.push

/**
 * Publishes already-rendered notifications.
 */
interface PushPublisher {
    /**
     * Defaults to true and never consults the context, so an implementation must override this to
     * report real permission state.
     */
    fun isAllowed(): Boolean = true

    fun blockedReason(presentation: NotificationPresentation): String? = null

    fun post(
        request: PushRequest,
        candidate: PushCandidate,
        presentation: NotificationPresentation,
    ): NotificationKey

    fun cancel(key: NotificationKey)
}
