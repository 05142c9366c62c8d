package com.android.common.push

import android.app.Notification
import kotlinx.coroutines.flow.StateFlow

/** Host that shows, updates and removes resident notifications. */
interface ResidentHost {
  /** Service timer policy, or null when the host has none. */
  val serviceTimer: StateFlow<ServiceTimerPolicy>?
    get() = null

  /** Whether the core timer is used for this host. */
  val useCoreTimer: Boolean
    get() = false

  /**
   * An exception here makes the controller roll the session back.
   */
  fun show(id: Int, notification: Notification)

  fun update(id: Int, notification: Notification)

  /**
   * Called during release before the hosted flag is cleared.
   */
  fun remove(id: Int)
}
