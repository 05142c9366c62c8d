/*
 * Runs a foreground service that shows the resident progress notification. onStartCommand hands
 * the notification from DemoNotifications.resident to PushCore.showResident under the key
 * demo_service, along with a ResidentHost. That host turns show into startForeground, update into
 * a NotificationManager notify, and remove into stopForeground followed by stopSelf. attached
 * remembers whether any start succeeded, so onDestroy calls hideResident only in that case. Both
 * methods copy the outcome into app.serviceRunning and app.record.
 */
package com.android.common.push.demo

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.android.common.push.PushCore
import com.android.common.push.ResidentHost

/**
 * demo 的前台服务：把常驻进度通知交给 [PushCore] 的常驻能力展示，
 * 并由宿主把展示、更新、移除翻译成平台调用。
 */
class DemoService : Service() {

    /**
     * This cast assumes the application class is DemoApp; with any other class it throws
     * ClassCastException.
     */
    private val app: DemoApp
        get() = application as DemoApp

    // 通知的展示、更新与移除由 PushCore 驱动，这个宿主只负责把请求翻译成平台调用。
    private val host = object : ResidentHost {
        // 使用内核的周期定时器。
        override val useCoreTimer = true

        override fun show(id: Int, notification: Notification) {
            // API 31 起要求前台服务通知立即显示。
            val foregroundNotification =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // recoverBuilder rebuilds a builder from the finished notification so the
                    // immediate foreground-service behaviour can be added to it on API 31 and
                    // later.
                    Notification.Builder.recoverBuilder(this@DemoService, notification)
                        .setForegroundServiceBehavior(
                            Notification.FOREGROUND_SERVICE_IMMEDIATE,
                        )
                        .build()
                } else {
                    notification
                }
            // The SPECIAL_USE foreground service type is passed on API 34 and later; older
            // versions get 0.
            ServiceCompat.startForeground(
                this@DemoService,
                id,
                foregroundNotification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else {
                    0
                },
            )
        }

        override fun update(id: Int, notification: Notification) {
            // Posting again with the same id replaces the notification that is already shown,
            // without calling startForeground again.
            getSystemService(NotificationManager::class.java).notify(id, notification)
        }

        override fun remove(id: Int) {
            // STOP_FOREGROUND_REMOVE also takes the notification down, and stopSelf then leads to
            // onDestroy.
            ServiceCompat.stopForeground(this@DemoService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** 常驻通知是否曾成功挂上；销毁时只解绑自己挂上的那份。 */
    private var attached = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val started = PushCore.showResident(
            "demo_service",
            DemoNotifications.resident(app, service = true),
            host,
        )
        // The flag only ever turns on here: a failed restart keeps an earlier success, so
        // onDestroy still releases the notification attached before.
        attached = attached || started.successful
        app.serviceRunning = started.successful
        // A failed start stops the service right away. onDestroy will then skip hideResident
        // unless an earlier start succeeded.
        if (!started.successful) stopSelf()
        app.record(
            if (started.successful)
                "前台服务已启动 · 前台定时器跟随全局配置"
            else "前台服务启动失败：${started.reason}",
        )
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (attached) PushCore.hideResident("demo_service", host)
        attached = false
        app.serviceRunning = false
        app.record("前台服务已停止，前台定时器已解绑")
        super.onDestroy()
    }
}
