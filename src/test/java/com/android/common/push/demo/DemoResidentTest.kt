/*
 * Moves the SeekBar, then shows, updates and hides the resident notification, checking that its
 * content text follows the progress. A tap only records the start request for DemoService. The
 * test builds the service with Robolectric from that intent and runs create and startCommand
 * itself. It then checks that the service's foreground notification carries the last progress, and
 * that destroying it clears app.serviceRunning and logs the stop.
 */
package com.android.common.push.demo

import android.app.NotificationManager
import android.widget.SeekBar
import com.android.common.push.demo.DemoScreen.app
import com.android.common.push.demo.DemoScreen.tap
import com.android.common.push.demo.DemoScreen.texts
import com.android.common.push.demo.DemoScreen.tree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The resident notification with its progress, and the foreground service DemoService. */
@RunWith(RobolectricTestRunner::class)
class DemoResidentTest {
    @Test
    fun residentProgressAndForegroundService() {
        val activity = DemoScreen.launch().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val progress = activity.window.decorView.tree().filterIsInstance<SeekBar>().single()
        // Setting the progress in code fires the change listener, so the label shows 40%.
        progress.progress = 40
        assertTrue("40%" in texts(activity))
        tap(activity, "显示常驻通知")
        assertEquals("已完成 40%", shadowOf(notifications.allNotifications.single()).contentText)
        progress.progress = 75
        tap(activity, "更新常驻通知")
        assertEquals("已完成 75%", shadowOf(notifications.allNotifications.single()).contentText)
        tap(activity, "隐藏")
        assertTrue(notifications.allNotifications.isEmpty())
        assertFalse(app.residentVisible)

        tap(activity, "启动前台服务")
        // nextStartedService returns the start intent that the tap recorded.
        val started = shadowOf(app).nextStartedService
        assertEquals(DemoService::class.java.name, started.component!!.className)
        // startCommand(0, 1) delivers the intent with flags 0 and startId 1.
        val service = Robolectric.buildService(DemoService::class.java, started).create().startCommand(0, 1)
        DemoScreen.idle()
        assertTrue(app.serviceRunning)
        // Hiding did not reset the progress, so the foreground notification still shows 75% from
        // the last move.
        assertEquals("已完成 75%", shadowOf(shadowOf(service.get()).lastForegroundNotification).contentText)
        assertTrue("停止前台服务" in texts(activity))
        service.destroy()
        // Idling runs the state updates that follow destroy before the flag and the log are read.
        DemoScreen.idle()
        assertFalse(app.serviceRunning)
        assertTrue(app.events.any { "前台服务已停止" in it })
    }
}
