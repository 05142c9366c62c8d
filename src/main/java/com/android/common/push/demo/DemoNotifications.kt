/*
 * Builds NotificationPresentation values for the demo from push content and DemoApp settings.
 * ordinary builds three RemoteViews, compact, expanded and heads-up, that share one icon picked by
 * DemoTypeIcons. It attaches them only when app.customLayout is set, and it sends the destination
 * and message type to MainActivity through intent extras. resident builds an ongoing progress
 * notification whose collapsed and expanded views both come from residentView. The service flag
 * picks which wording that notification uses.
 */
package com.android.common.push.demo

import android.content.Intent
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.android.common.push.NotificationPresentation
import com.android.common.push.NotificationViews
import com.android.common.push.PushContent

/** Demo-owned visual expression for push content. */
internal object DemoNotifications {

    /**
     * Each extra is optional: compactText falls back to the body, both call-to-action texts fall
     * back to fixed labels, and a missing destination is sent as an empty string through orEmpty.
     */
    fun ordinary(
        app: DemoApp,
        type: String,
        content: PushContent,
    ): NotificationPresentation {
        val title = content.title
        val body = content.body
        // Both a missing icon extra and an unrecognised one resolve to the reminder drawable.
        val icon = DemoTypeIcons.drawable(content.extras["icon"])
        val compact = RemoteViews(app.packageName, R.layout.push_notification_small).apply {
            setImageViewResource(R.id.push_icon, icon)
            setTextViewText(
                R.id.push_compact_body,
                content.extras["compactText"] ?: body,
            )
            setTextViewText(R.id.push_compact_cta, content.extras["compactCta"] ?: "查看")
        }
        val expanded = RemoteViews(app.packageName, R.layout.push_notification_big).apply {
            setTextViewText(R.id.push_title, title)
            setTextViewText(R.id.push_body, body)
            setTextViewText(R.id.push_cta, content.extras["cta"] ?: "立即查看")
            setImageViewResource(R.id.push_icon, icon)
        }
        val floating = RemoteViews(app.packageName, R.layout.push_notification_heads_up).apply {
            setTextViewText(R.id.push_body, body)
            setTextViewText(R.id.push_cta, content.extras["cta"] ?: "立即查看")
            setImageViewResource(R.id.push_icon, icon)
        }
        // With customLayout off, NotificationViews() is passed with no arguments. Lock-screen
        // visibility is VISIBILITY_PUBLIC only when app.publicLockScreen is true, and
        // VISIBILITY_PRIVATE otherwise.
        return NotificationPresentation(
            channelId = app.channel,
            smallIcon = R.drawable.ic_notification,
            title = title,
            text = body,
            views = if (app.customLayout) NotificationViews(compact, expanded, floating)
            else NotificationViews(),
            openIntent = Intent(app, MainActivity::class.java)
                .putExtra("demo_destination", content.extras["destination"].orEmpty())
                .putExtra("demo_type", type),
            autoCancel = app.autoCancel,
            onlyAlertOnce = app.onlyAlertOnce,
            badgeNumber = app.badge,
            visibility = if (app.publicLockScreen)
                NotificationCompat.VISIBILITY_PUBLIC
            else NotificationCompat.VISIBILITY_PRIVATE,
        )
    }

    /**
     * The bar has a maximum of 100 and is determinate, so app.progress is read as a percentage.
     * For example, progress 40 fills the bar to 40 of 100, and the text ends in 40%.
     */
    private fun residentView(app: DemoApp, service: Boolean, layout: Int): RemoteViews =
        RemoteViews(app.packageName, layout).apply {
            setTextViewText(
                R.id.resident_progress_text,
                if (service) "前台服务运行中 · 进度 ${app.progress}%"
                else "常驻通知演示 · 进度 ${app.progress}%",
            )
            setProgressBar(R.id.resident_progress_bar, 100, app.progress, false)
        }

    /**
     * Always uses the fixed demo_resident channel and sets ongoing and onlyAlertOnce. The same
     * helper is called twice with two different layouts, so the collapsed and expanded views
     * always show the same progress.
     */
    fun resident(app: DemoApp, service: Boolean): NotificationPresentation =
        NotificationPresentation(
            channelId = "demo_resident",
            smallIcon = R.drawable.ic_notification,
            title = if (service) "前台服务演示" else "常驻通知演示",
            text = "已完成 ${app.progress}%",
            views = NotificationViews(
                collapsed = residentView(
                    app,
                    service,
                    R.layout.resident_progress,
                ),
                expanded = residentView(
                    app,
                    service,
                    R.layout.resident_progress_expanded,
                ),
            ),
            openIntent = Intent(app, MainActivity::class.java)
                .putExtra("demo_destination", "resident"),
            onlyAlertOnce = true,
            ongoing = true,
        )
}
