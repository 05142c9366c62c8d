package com.android.common.push

/** A push-configuration failure together with its context. */
data class PushConfigEvent(
    val context: PushConfigContext,
    val error: Exception,
) : PushEvent
