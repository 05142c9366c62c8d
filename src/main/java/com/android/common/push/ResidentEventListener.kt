package com.android.common.push

/** Lifecycle callback. Callback exceptions never change the operation outcome. */
public fun interface ResidentEventListener {
  /**
   * Called on the operating thread while the slot is still busy.
   */
  public fun onEvent(event: ResidentEvent)

  public companion object {
    public val NONE = ResidentEventListener {}
  }
}
