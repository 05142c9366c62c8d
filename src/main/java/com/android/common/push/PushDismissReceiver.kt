package com.android.common.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives a notification's delete intent and reports it as DISMISSED. */
class PushDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PushInteractions.consume(intent, PushStage.DISMISSED)
    }
}
