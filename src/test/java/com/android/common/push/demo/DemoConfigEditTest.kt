/*
 * Drives the demo's parameter editors with DemoScreen taps and checks the effects both in the
 * screen text and through PushCore eligibility and app.config. The steps depend on their order: a
 * local override that disables withdraw is saved and later cleared, and only then is an online
 * value served from a temp file and refreshed. The copy editor then saves a locale choice. Each
 * editor step reads DemoScreen.dialog, which is always the most recent dialog, so a dialog is read
 * right after the tap that opens it.
 */
package com.android.common.push.demo

import android.widget.Switch
import com.android.common.push.PushCore
import com.android.common.push.PushSource
import com.android.common.push.PushTrigger
import com.android.common.push.demo.DemoScreen.app
import com.android.common.push.demo.DemoScreen.await
import com.android.common.push.demo.DemoScreen.tap
import com.android.common.push.demo.DemoScreen.texts
import com.android.common.push.demo.DemoScreen.tree
import com.android.common.push.remax.RemaxPushAudience
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Edit each parameter per type and flow, the JSON view, saving, audience, online refresh, copy variant and locale. */
@RunWith(RobolectricTestRunner::class)
class DemoConfigEditTest {
    /**
     * Returns the refusal reason for a manual background send of the type, and null when the type
     * is eligible; the test expects "disabled" after the save and null once the override is
     * cleared.
     */
    private fun eligibility(type: String) = runBlocking { PushCore.checkEligibility(type, PushTrigger(PushSource.MANUAL), assumeBackground = true) }

    @Test
    fun editSaveSwitchRefreshAndChooseCopy() {
        val screen = DemoScreen.launch()
        tap(screen.get(), "类型策略")
        // The enable switch is found by its contentDescription; single throws if there is no such
        // switch or more than one.
        DemoScreen.dialog.tree().filterIsInstance<Switch>().single { it.contentDescription == "启用开关" }.performClick()
        // The open editor and its draft survive recreation.
        screen.recreate()
        // Idling lets the recreated activity and its restored dialog settle before they are read.
        DemoScreen.idle()
        val activity = screen.get()
        assertTrue(texts(DemoScreen.dialog).contains("1 处修改 · 仅影响这台设备"))
        tap(DemoScreen.dialog, "校验并保存到本机")
        assertEquals("disabled", eligibility("withdraw"))
        assertTrue("类型与触发 · 本地覆盖" in texts(activity))

        tap(activity, "优先级")
        val flow = DemoScreen.dialog
        assertTrue("类型优先级" in texts(flow))
        tap(flow, "JSON")
        assertEquals("高级 JSON · 当前配置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        tap(flow, "关闭")

        tap(activity, "买量用户")
        assertEquals(RemaxPushAudience.PAID, app.config.audience)
        tap(activity, "清除本地覆盖")
        assertNull(eligibility("withdraw"))

        // An online value that passes validation is kept and can be browsed read-only.
        val server = File.createTempFile("remote-config", ".json").apply { deleteOnExit() }
        // The online GLOBAL document differs from the default only in dailyLimit, 30 becoming 31,
        // so the later dailyLimit check shows that the refresh took effect.
        val global = app.config.defaults.getValue(DemoConfig.GLOBAL).replace("\"dailyLimit\": 30", "\"dailyLimit\": 31")
        server.writeText(JSONObject(mapOf(DemoConfig.GLOBAL to global)).toString())
        // The property is set to the temp file just before the refresh, which is then expected to
        // yield the 31 value.
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, server.path)
        tap(activity, "刷新在线参数")
        // Waits until fetching is off and the button for browsing the online value has appeared.
        await("refresh") { !app.fetching && "查看在线值" in texts(activity) }
        assertEquals("有效在线缓存", app.config.source(DemoConfig.GLOBAL))
        assertEquals(31, app.config.parsed.strategy.policy.frequency.dailyLimit)
        tap(activity, "查看在线值")
        assertTrue("在线缓存 · 只读浏览" in texts(DemoScreen.dialog))
        tap(DemoScreen.dialog, "完成")

        // The copy editor picks the variant and locale a type is sent with.
        tap(activity, "今日签到")
        tap(activity, "类型文案")
        val copy = DemoScreen.dialog
        // The locale picker is found by the prefix of its contentDescription, and clickOnItem(1)
        // picks the second item, which the test then expects to be "en".
        copy.tree().single { it.contentDescription?.startsWith("选择语言") == true }.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        DemoScreen.idle()
        tap(copy, "校验并保存到本机")
        assertEquals("en", app.selection("check_in").localeTag)
        assertTrue("Daily check-in · 已选" in texts(activity))
    }
}
