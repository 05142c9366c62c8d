package com.android.common.push

/**
 * One dispatch request for a single push type.
 */
data class PushRequest(
    val dispatchId: String,
    val notificationId: String,
    val trigger: PushTrigger,
    val typeId: String,
    val nowMillis: Long,
    val isResident: Boolean = false,
) {
    /**
     * The slot equals the type ID, so two requests of the same type share one slot.
     */
    val slotId: String get() = typeId
}
