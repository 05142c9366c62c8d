package com.android.common.push.demo

import com.android.common.push.PushDispatchEvent
import com.android.common.push.PushStage

/** The event-log line for a dispatch event; null where a stage is not worth a line. */
internal class DemoDispatchLog(private val reasonName: (String) -> String) {
    fun message(event: PushDispatchEvent, foreground: Boolean): String? {
        val type = event.request?.typeId ?: event.trigger.data["demo_type"] ?: "全部类型"
        val reason = event.reason?.let(reasonName)
        return when (event.stage) {
            PushStage.POSTED -> "已发送 · $type" + if (foreground) " · 请下拉通知栏查看" else ""
            // Types the demo did not pick for this send are left out of the log.
            PushStage.SKIPPED -> if (event.reason == "demo_other_type") null else "未发送 · $type · $reason"
            PushStage.FAILED -> "发送失败 · $type · $reason"
            PushStage.CANCELLED -> "已撤回 · $type · $reason"
            PushStage.CLICKED -> "已点击通知 · $type"
            PushStage.DISMISSED -> "已划掉通知 · $type"
            PushStage.COMPLETED -> reason?.let { "调度结束 · $it" }
            else -> null
        }
    }
}
