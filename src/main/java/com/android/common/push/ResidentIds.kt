package com.android.common.push

/** Storage for resident notification ids and their hosted state. */
internal interface ResidentIds {
  /**
   * Returns the same id for a slot on every call.
   */
  fun getOrCreate(slotId: String): Int
  fun find(slotId: String): Int?
  fun isHosted(slotId: String): Boolean
  /**
   * Decides whether a later show or hide needs a host.
   */
  fun setHosted(slotId: String, hosted: Boolean)
}
