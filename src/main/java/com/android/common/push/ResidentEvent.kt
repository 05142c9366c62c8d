package com.android.common.push

/** Resident transition reported to a [ResidentEventListener]. */
public data class ResidentEvent(
  val stage: ResidentStage,
  val slotId: String,
  val notificationId: Int? = null,
  val reason: String? = null,
  val error: Throwable? = null,
)
