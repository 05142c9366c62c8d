package com.android.common.push.demo

import android.app.NotificationManager
import android.widget.EditText
import androidx.core.app.NotificationCompat
import com.android.common.push.demo.DemoScreen.app
import com.android.common.push.demo.DemoScreen.await
import com.android.common.push.demo.DemoScreen.tap
import com.android.common.push.demo.DemoScreen.texts
import com.android.common.push.demo.DemoScreen.tree
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, send (foreground, background, simulated sources), notification options, open from a notification. */
@RunWith(RobolectricTestRunner::class)
class DemoAppTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun startSendWithOptionsAndOpenFromTheNotification() {
        val screen = DemoScreen.launch()
        val activity = screen.get()
        assertTrue(texts(activity).containsAll(listOf("推送演示台", "在线参数", "推送类型", "发送演示", "事件记录")))
        assertTrue("提现到账提醒 · 已选" in texts(activity))

        // In the foreground the push is intercepted, and the event log says why.
        tap(activity, "前台发送")
        // The send completes asynchronously, so the test polls for the log line instead of
        // asserting at once.
        await("foreground skip") { texts(activity).any { "App 在前台，普通推送不展示" in it } }
        assertTrue(notifications.allNotifications.isEmpty())

        tap(activity, "静默渠道")
        tap(activity, "锁屏显示全部内容")
        tap(activity, "自定义通知布局")
        tap(activity, "角标数字：1")

        // A background send waits out the app's own background trigger, then posts after 2 s.
        tap(activity, "后台发送（2 秒后）")
        await("send scheduled") { app.pendingSend != null }
        // Pausing and stopping sends the app to the background, which fires its own background
        // trigger. The pending manual send suppresses that one dispatch.
        screen.pause().stop()
        await("background trigger suppressed") { app.events.any { "已安排手动演示" in it } }
        // Advances the main looper clock by the scheduled delay so the delayed post runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await("manual push") { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("demo_silent", posted.channelId)
        assertEquals(NotificationCompat.VISIBILITY_PUBLIC, posted.visibility)
        assertEquals(2, posted.number)
        assertNull(posted.contentView)
        await("log") { app.events.any { it.endsWith("已发送 · withdraw") } }

        // A simulated unlock for a type that allows it, under an event id that is then spent.
        tap(activity, "宝箱已解锁")
        val field = activity.window.decorView.tree().filterIsInstance<EditText>().single()
        field.setText("evt-1")
        // The second send reuses the same event id and is logged as a duplicate, so only one
        // unlock notification joins the earlier one.
        repeat(2) {
            tap(activity, "模拟 设备解锁（2 秒后）")
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        await("unlock push") { notifications.allNotifications.size == 2 }
        await("duplicate") { app.events.any { "treasure_chest · 重复事件" in it } }

        // Tapping the notification opens the main screen on it.
        val opened = DemoScreen.launch(shadowOf(posted.contentIntent).savedIntent).get()
        assertTrue(texts(opened).any { it.startsWith("从通知打开 · 落地页：wallet · 类型：提现到账提醒") })
        await("click logged") { texts(opened).any { it == "已点击通知 · withdraw" } }
    }
}
