/*
 * Boots the demo app: it starts Firebase from a bundled JSON asset, builds the push configuration
 * from bundled defaults, persisted repository documents and saved overrides, then installs
 * PushCore with a plan derived from the parsed strategy. PushCore callbacks pass through
 * recordDispatch and record. Both hop to the main looper, append to the persisted event history
 * and then call the single onChanged listener. refresh fetches online parameters in the
 * main-thread scope and re-applies them through applyConfig, which swaps PushCore's plan inside
 * config.transition. send and manualSendBlock drive UI-triggered pushes, and the manual send gate
 * lets intercept reject the automatic background dispatch while a delayed manual send is armed.
 */
package com.android.common.push.demo

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import com.android.common.push.ChannelConfig
import com.android.common.push.ChannelImportance
import com.android.common.push.PushCandidate
import com.android.common.push.PushCore
import com.android.common.push.PushCoreOptions
import com.android.common.push.PushDispatchEvent
import com.android.common.push.PushHandler
import com.android.common.push.PushInterception
import com.android.common.push.PushLifecycleListener
import com.android.common.push.PushParsedConfig
import com.android.common.push.PushPlan
import com.android.common.push.PushRegistration
import com.android.common.push.PushRequest
import com.android.common.push.PushSource
import com.android.common.push.PushStage
import com.android.common.push.PushToken
import com.android.common.push.PushTokenListener
import com.android.common.push.PushTrigger
import com.android.common.push.remax.PushConfigRemax
import com.android.common.push.remax.RemaxConfigRepository
import com.android.common.push.remax.RemaxConfigResult
import com.android.common.push.remax.RemaxConfigSource
import com.android.common.push.remax.RemaxConfigUpdate
import com.android.common.push.remax.RemaxPushAudience
import com.android.common.push.remax.RemaxPushDocuments
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * One process-wide object owns all demo state, so config, repository and the Firebase fields must
 * not be read before onCreate has assigned them.
 */
class DemoApp : Application(), Configuration.Provider {
    /**
     * Assigned in onCreate; onCreate and refresh are the only users, through load and refresh.
     */
    private lateinit var repository: RemaxConfigRepository
    private val prefs by lazy { getSharedPreferences("demo_console", MODE_PRIVATE) }
    /**
     * Built lazily from the string saved under "eventHistory", and every change is written back
     * with an asynchronous apply().
     */
    private val eventHistory by lazy { DemoEventHistory(prefs.getString("eventHistory", null)) { value -> prefs.edit().putString("eventHistory", value).apply() } }
    /**
     * Receives reasonName so dispatch reason codes are rendered with the same labels as the rest
     * of the app.
     */
    private val dispatchLog = DemoDispatchLog(::reasonName)
    private val manualSendGate = DemoManualSendGate()
    /**
     * record and recordDispatch use this to re-post calls that arrive off the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs at
     * once when the caller is already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the latest send coroutine; send cancels it first, so at most one delayed send is
     * pending.
     */
    var pendingSend: Job? = null

    lateinit var firebaseProject: String
        private set
    lateinit var firebasePackage: String
        private set
    lateinit var config: DemoConfig
        private set
    /**
     * The single UI listener, invoked by record, clearEvents and both ends of refresh.
     */
    var onChanged: (() -> Unit)? = null
    var remoteStatus = "尚未拉取 · 当前使用内置示例"
        private set
    var parameterStatus = emptyMap<String, String>()
        private set
    /**
     * Guards refresh against overlapping runs; it is set before the coroutine launches and cleared
     * in its finally block.
     */
    @Volatile var fetching = false
        private set
    /**
     * Holds every config key while a refresh runs and is empty otherwise.
     */
    var syncingParameters = emptySet<String>()
        private set

    /**
     * The type that send and selection default to; it resets to the first registered type whenever
     * a new config no longer contains it.
     */
    @Volatile var selectedType = ""
    private val copyPreferences by lazy {
        DemoCopyPreferences(prefs.getString("copySelections", null)) {
            prefs.edit().putString("copySelections", it).apply()
        }
    }
    /**
     * Defaults to one of the three channel ids registered in onCreate.
     */
    @Volatile var channel = "demo_alert"
    @Volatile var onlyAlertOnce = false
    @Volatile var publicLockScreen = false
    @Volatile var customLayout = true
    @Volatile var autoCancel = true
    @Volatile var badge = 1
    @Volatile var progress = 60
    @Volatile var serviceRunning = false

    var residentVisible = false

    internal val eventCards get() = eventHistory.groups()

    // WorkManager initialises itself on first use from this configuration, as nothing merges its
    // startup provider into the manifest.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
    val events: List<String> get() = eventHistory.snapshot()

    override fun onCreate() {
        super.onCreate()
        // A missing asset throws IOException and a missing key throws JSONException, and either
        // one aborts app start.
        val firebaseAsset = JSONObject(assets.open("firebase-dev.json").bufferedReader().use { it.readText() })
        // Only the first client entry in the asset is used.
        val client = firebaseAsset.getJSONArray("client").getJSONObject(0)
        val projectInfo = firebaseAsset.getJSONObject("project_info")
        firebasePackage = client.getJSONObject("client_info").getJSONObject("android_client_info").getString("package_name")
        firebaseProject = projectInfo.getString("project_id")
        // Firebase is initialised by hand from the asset values, so this must run before
        // FirebaseRemoteConfig.getInstance on the next statement.
        FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
            .setApplicationId(client.getJSONObject("client_info").getString("mobilesdk_app_id"))
            .setApiKey(client.getJSONArray("api_key").getJSONObject(0).getString("current_key"))
            .setProjectId(firebaseProject)
            .setGcmSenderId(projectInfo.getString("project_number"))
            .build())
        // A zero minimum interval lets every refresh reach the network; each fetch may wait up to
        // 20 seconds.
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0).setFetchTimeoutInSeconds(20).build())

        // Each key in DemoConfig.keys is read from push/<key>.json; for example,
        // push_global_config comes from push/push_global_config.json.
        config = DemoConfig(
            DemoConfig.keys.associateWith { key -> assets.open("push/$key.json").bufferedReader().use { it.readText() } },
        )
        repository = RemaxConfigRepository.create(
            context = this,
            defaults = RemaxPushDocuments(
                global = config.defaults.getValue("push_global_config"),
                policy = config.defaults.getValue("push_policy_config"),
                content = config.defaults.getValue("push_content_config"),
            ),
            packageName = firebasePackage,
            cacheName = "demo-dev",
            legacyCache = {
                prefs.getString("online", null)?.let(DemoConfig::decode)?.let {
                    // The right-hand map wins in Map.plus, so old cached values replace defaults,
                    // and any key absent from the old cache keeps its bundled document.
                    val merged = config.defaults + it
                    RemaxPushDocuments(
                        merged.getValue("push_global_config"),
                        merged.getValue("push_policy_config"),
                        merged.getValue("push_content_config"),
                    )
                }
            },
            // Every parsed strategy must register at least one push type.
            validate = { documents ->
                require(PushConfigRemax.parseStrategies(documents).values.all { it.strategy.typePolicies.isNotEmpty() })
            },
        )
        // Loaded before PushCore.install so that the first plan reflects the persisted documents.
        val persisted = repository.load()
        // The callback is empty because PushCore is not installed yet; plan(config.parsed) below
        // picks up the result. An unknown saved audience name makes valueOf throw, which lands in
        // this catch.
        try {
            config.transition(
                repositoryDocuments(persisted),
                DemoConfig.decode(prefs.getString("overrides", "{}")!!),
                RemaxPushAudience.valueOf(prefs.getString("audience", RemaxPushAudience.NATURAL.name)!!),
            ) {}
        } catch (error: Throwable) {
            // The failure is only recorded; startup goes on with whatever state config holds
            // afterwards.
            record("保存的配置无效，已回退内置示例：${error.message}")
        }
        // first() throws NoSuchElementException if the parsed strategy has no type policies.
        selectedType = config.parsed.strategy.typePolicies.keys.first()

        PushCore.install(
            context = this,
            options = PushCoreOptions(
                channels = listOf(
                    ChannelConfig("demo_alert", "醒目提醒", ChannelImportance.HIGH),
                    ChannelConfig("demo_silent", "静默提醒", ChannelImportance.LOW, enableLights = false, vibrationEnabled = false),
                    ChannelConfig("demo_resident", "常驻演示", ChannelImportance.LOW, enableLights = false),
                ),
            ),
            plan = plan(config.parsed),
            eventListener = { event ->
                when (event) {
                    is PushDispatchEvent -> {
                        // A background-triggered dispatch id is handed to the gate, so intercept
                        // can ask whether to suppress it.
                        if (event.stage == PushStage.TRIGGERED && event.trigger.source == PushSource.APP_BACKGROUND) {
                            manualSendGate.backgroundTriggered(event.dispatchId)
                        }
                        // Every completed dispatch is reported to the gate, whatever its source.
                        if (event.stage == PushStage.COMPLETED) manualSendGate.completed(event.dispatchId)
                        recordDispatch(event)
                    }
                    else -> record("配置事件：$event")
                }
            },
            tokenListener = object : PushTokenListener {
                // Only readiness is logged; the token value itself is never recorded.
                override fun onToken(token: PushToken) = record("FCM 设备标识已就绪（可在配置页右上角复制）")
                override fun onError(error: Throwable) = record("FCM 设备标识获取失败：${error.message}")
            },
            lifecycleListener = object : PushLifecycleListener {
                // Returning to the foreground is reported to the gate.
                override fun onForeground(nowMillis: Long) = manualSendGate.foreground()
            },
            residentListener = { event ->
                record("常驻通知 ${event.stage} · ${event.slotId}${event.reason?.let { " · ${reasonName(it)}" }.orEmpty()}")
            },
        )
        // Registers PushCore's periodic work, which runs under the WorkManager configuration
        // below.
        PushCore.schedulePeriodic(this)
        // A non-empty online map at this point means the persisted repository documents were
        // applied.
        if (config.online.isNotEmpty()) remoteStatus = "已恢复有效在线缓存"
        record("演示台已就绪；按当前生效配置展示推送能力")
        // Starts an online fetch on every launch.
        refresh()
    }

    /**
     * Builds one registration per type policy, and each handler closes over its own type.
     */
    private fun plan(parsed: PushParsedConfig): PushPlan {
        val strategy = parsed.strategy
        return PushPlan(
            policy = strategy.policy,
            registrations = strategy.typePolicies.map { (type, policy) ->
                PushRegistration(type, policy, object : PushHandler {
                    override suspend fun intercept(request: PushRequest): PushInterception {
                        // The gate is checked before the type filter, so a suppressed dispatch is
                        // rejected for every type.
                        if (manualSendGate.suppresses(request.dispatchId)) {
                            return PushInterception.Reject("demo_manual_background")
                        }
                        // demo_type limits a trigger to one type; triggers without it reach all
                        // types. For example, a trigger carrying demo_type "a" is rejected by the
                        // handler registered for "b".
                        val selected = request.trigger.data["demo_type"]
                        if (selected != null && selected != type) return PushInterception.Reject("demo_other_type")
                        // The candidate carries the copy selection current at interception time.
                        return PushInterception.Allow(PushCandidate(selection(type)))
                    }
                    // requireNotNull throws IllegalArgumentException if the candidate holds no
                    // content.
                    override suspend fun render(request: PushRequest, candidate: PushCandidate) =
                        DemoNotifications.ordinary(this@DemoApp, type, requireNotNull(candidate.content))
                })
            },
            flow = strategy.flow,
            content = PushCore.contentProvider(parsed),
            timer = strategy.timer,
        )
    }

    /**
     * The default is evaluated at each call, so it follows later changes to selectedType.
     */
    fun selection(type: String = selectedType) = copyPreferences.selection(type)

    @Throws(JSONException::class)
    fun setCopySelection(type: String, variant: String, locale: String) {
        copyPreferences.set(type, variant, locale)
        record("文案选择已生效 · $type · ${ParameterLabels.name(locale)} · $variant")
    }

    /**
     * Each argument defaults to the current value, so refresh can replace only the remote
     * documents and keep the overrides and audience.
     */
    fun applyConfig(
        local: Map<String, String> = config.overrides,
        remote: Map<String, String> = config.online,
        audience: RemaxPushAudience = config.audience,
    ) {
        // The callback receives the new parsed config and swaps PushCore's plan.
        config.transition(remote, local, audience) {
            PushCore.updatePlan(plan(it))
        }
        if (selectedType !in config.parsed.strategy.typePolicies) {
            selectedType = config.parsed.strategy.typePolicies.keys.first()
        }
        // Runs only after transition succeeds; an exception leaves the saved overrides and
        // audience unchanged.
        prefs.edit().putString("overrides", DemoConfig.encode(config.overrides)).putString("audience", audience.name).apply()
        record("配置已生效 · ${if (audience == RemaxPushAudience.NATURAL) "自然用户" else "买量用户"} · 不清空发送额度")
    }

    fun refresh(key: String? = null) {
        // A call made during a fetch returns silently. require throws IllegalArgumentException for
        // a key outside DemoConfig.keys.
        if (fetching) return
        require(key == null || key in DemoConfig.keys)
        val keys = DemoConfig.keys
        fetching = true
        syncingParameters = keys.toSet()
        // Every key is marked as loading, while statuses under any other keys stay as they were.
        parameterStatus = parameterStatus + keys.associateWith { "正在读取此在线参数…" }
        remoteStatus = "正在同步在线参数…"
        onChanged?.invoke()
        scope.launch {
            try {
                val remote = repository.refresh()
                // An apply failure is captured rather than thrown, so per-parameter statuses are
                // still written and each one gets the failure note appended.
                val applyError = try {
                    applyConfig(remote = repositoryDocuments(remote))
                    null
                } catch (error: Exception) {
                    error
                }
                // For example, a MISSING parameter combined with an apply error produces two
                // lines: the missing notice, then the override-combination failure.
                parameterStatus = remote.parameters.mapValues { (_, value) ->
                    val status = when (value.update) {
                        RemaxConfigUpdate.MISSING -> "在线参数未配置，保留当前配置"
                        RemaxConfigUpdate.INVALID -> "此参数读取或校验失败，保留当前配置：${value.error?.message}"
                        RemaxConfigUpdate.STORAGE_FAILED -> "有效配置保存失败，保留当前配置：${value.error?.message}"
                        else -> "在线参数已校验并保存；本地覆盖优先"
                    } + applyError?.let { "\n本地覆盖组合校验失败，当前运行配置未变：${it.message}" }.orEmpty()
                    // With a fetch error the statuses describe the activated cache, so a prefix
                    // says so.
                    if (remote.fetchError != null) "网络拉取失败，以下为已激活缓存的检查结果：\n$status" else status
                }
                remoteStatus = "本次同步完成 · 检查 ${keys.size} 个参数"
                prefs.edit().putString("lastFetch", LocalDateTime.now().toString()).apply()
                keys.forEach { record("$it · ${parameterStatus.getValue(it)}") }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                parameterStatus = parameterStatus + keys.associateWith { "此参数拉取失败，保留当前配置：${error.message}" }
                remoteStatus = "在线参数拉取失败：${error.message}".also(::record)
            } finally {
                fetching = false
                syncingParameters = emptySet()
                onChanged?.invoke()
            }
        }
    }

    /**
     * Keeps a document only if it came from a non-default source or differs from the bundled
     * default; a default-sourced, unchanged document is left out, so config.online does not list
     * it.
     */
    private fun repositoryDocuments(result: RemaxConfigResult) = buildMap {
        val documents = listOf(
            "push_global_config" to result.documents.global,
            "push_policy_config" to result.documents.policy,
            "push_content_config" to result.documents.content,
        )
        for ((key, value) in documents) {
            // getValue throws NoSuchElementException if the result has no entry for a key.
            val valueResult = result.parameters.getValue(key)
            if (
                valueResult.source != RemaxConfigSource.DEFAULT ||
                value != config.defaults[key]
            ) {
                put(key, value)
            }
        }
    }

    /**
     * The elvis turns a stored null into an empty string.
     */
    fun lastFetch() = prefs.getString("lastFetch", "尚无完成记录") ?: ""

    // Checks eligibility before resolving content, then again with the rendered presentation.
    suspend fun manualSendBlock(type: String): String? {
        // Uses the same demo_type data as send, so the check targets the type that intercept would
        // allow.
        val trigger = PushTrigger(PushSource.MANUAL, data = mapOf("demo_type" to type))
        // A non-null result is a reason code that blocks the send.
        val topLevel = PushCore.checkEligibility(type, trigger, assumeBackground = true)
        if (topLevel != null) return topLevel
        // content_missing is a code that reasonName already maps.
        val content = PushCore.resolveContent(config.parsed, type, selection(type)) ?: return "content_missing"
        return PushCore.checkEligibility(
            type,
            trigger,
            assumeBackground = true,
            presentation = DemoNotifications.ordinary(this, type, content),
        )
    }

    /**
     * Cancels any earlier pending send before scheduling a new one.
     */
    fun send(source: PushSource, eventId: String, background: Boolean) {
        pendingSend?.cancel()
        // Only a background manual send arms the gate, and the finally block hands the ticket
        // back.
        val ticket = if (background && source == PushSource.MANUAL) manualSendGate.arm() else null
        // The group id travels as demo_log_id, so dispatch events for this send join the same
        // history card.
        val eventGroupId = "send:${UUID.randomUUID()}"
        val eventTitle = "${ParameterLabels.name(source.name)} · $selectedType"
        val trigger = PushTrigger(
            source = source,
            externalEventId = eventId.takeIf { it.isNotBlank() },
            data = mapOf("demo_type" to selectedType, "demo_simulated" to "true", "demo_log_id" to eventGroupId),
        )
        record(if (background) "已安排 2 秒后发送 · 请在通知栏查看；进程被杀会取消本次延时" else "前台拦截演示", eventGroupId, eventTitle, "等待发送")
        pendingSend = scope.launch {
            try {
                // If the job is cancelled during the delay, no trigger fires, but the finally
                // block still returns the ticket.
                if (background) delay(2_000)
                val result = PushCore.triggerAndAwait(trigger)
                // This outcome is recorded here under the send's own group id.
                if (result.skippedReason == "runtime_unavailable") {
                    val type = trigger.data["demo_type"]
                    record("未发送 · $type · ${reasonName("runtime_unavailable")}", eventGroupId, eventTitle, "未发送：${reasonName("runtime_unavailable")}")
                }
            } finally {
                ticket?.let(manualSendGate::finish)
            }
        }
    }

    private fun recordDispatch(event: PushDispatchEvent) {
        // Re-posting keeps history writes and onChanged calls on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { recordDispatch(event) }
            return
        }
        // Triggers without demo_log_id, such as automatic ones, are grouped by dispatch id.
        val eventGroupId = event.trigger.data["demo_log_id"] ?: "dispatch:${event.dispatchId}"
        val eventTitle = "${ParameterLabels.name(event.trigger.source.name)} · ${event.trigger.data["demo_type"] ?: "自动触发"}"
        val result = dispatchLog.message(event, PushCore.isForeground())
        // For stages other than TRIGGERED and COMPLETED, a null message from dispatchLog means the
        // event is not recorded at all.
        val message = when (event.stage) {
            PushStage.TRIGGERED -> "开始调度"
            PushStage.COMPLETED -> result ?: "调度结束"
            else -> result
        } ?: return
        // An outcome is attached only for terminal stages; TRIGGERED events never carry one.
        val resultMessage = result.takeIf { event.stage in setOf(PushStage.POSTED, PushStage.SKIPPED, PushStage.FAILED, PushStage.CANCELLED, PushStage.COMPLETED) }
        record(message, eventGroupId, eventTitle, resultMessage)
    }

    /**
     * Calls from any thread are re-posted to the main looper before history is touched.
     */
    fun record(message: String, groupId: String? = null, title: String = "事件记录", outcome: String? = null) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { record(message, groupId, title, outcome) }
            return
        }
        eventHistory.add(message, eventGroupId = groupId, eventTitle = title, dispatchOutcome = outcome)
        onChanged?.invoke()
    }

    fun clearEvents() {
        eventHistory.clear()
        onChanged?.invoke()
    }

    companion object {
        /**
         * Maps reason codes to display labels, with several codes sharing one label; an unknown
         * code comes back unchanged.
         */
        fun reasonName(reason: String): String = when (reason) {
            "disabled" -> "推送或类型开关已关闭"
            "global_daily_limit" -> "已达到全局每日额度"
            "group_daily_limit" -> "已达到共享组每日额度"
            "daily_limit" -> "该类型已达到每日额度"
            "daily_disabled" -> "该类型每日额度为 0"
            "cooldown" -> "两次推送间隔不足"
            "group_cooldown" -> "两次推送间隔不足"
            "global_rolling_limit" -> "已达到滚动时间窗额度"
            "group_rolling_limit" -> "已达到滚动时间窗额度"
            "rolling_limit" -> "已达到滚动时间窗额度"
            "first_install_delay" -> "尚未达到首次安装等待时间"
            "quiet_hours" -> "处于免打扰时段"
            "duplicate" -> "重复事件、短时去重或一次性推送已发送"
            "stage_already_sent" -> "重复事件、短时去重或一次性推送已发送"
            "concurrent_duplicate" -> "重复事件、短时去重或一次性推送已发送"
            "cleanup_pending" -> "上一条通知正在清理，请稍后重试"
            "permission_denied" -> "通知权限未开启"
            "foreground" -> "App 在前台，普通推送不展示"
            "foreground_changed" -> "App 在前台，普通推送不展示"
            "trigger_not_allowed" -> "该类型不允许此触发来源"
            "type_not_registered" -> "该推送类型已不存在，请刷新配置"
            "channel_disabled" -> "该通知渠道已被系统关闭"
            "channel_missing" -> "通知渠道不存在"
            "runtime_unavailable" -> "推送尚未初始化"
            "content_missing" -> "没有匹配的通知文案"
            "content_error" -> "通知文案解析失败"
            "render_error" -> "通知样式生成失败"
            "publish_error" -> "系统发布通知失败"
            "delivery_callback_error" -> "通知已发送，但后续回调失败"
            "storage_error" -> "通知已发布，但发送记录保存失败"
            "dispatch_cancelled" -> "本次发送已取消"
            "demo_other_type" -> "本次未选择此类型"
            "demo_business" -> "模拟业务条件不满足"
            "demo_manual_background" -> "已安排手动演示，跳过本次切后台自动推送"
            "dispatch_error" -> "推送调度失败"
            else -> reason
        }
    }
}
