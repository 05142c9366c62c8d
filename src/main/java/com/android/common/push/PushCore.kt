/*
 * Static push facade: the parse, create and resolve helpers work on their own, while the runtime
 * calls depend on a single install that builds a notification publisher, a preferences-backed
 * store, an engine, the runtime hookup, service timers and a resident controller, and keeps them
 * in one Components holder. Control flows from PushRuntime triggers into the engine, which asks
 * PushPlanState for a fresh snapshot on each dispatch, so plan and config updates apply to later
 * triggers without reinstalling. Before install, mutating calls throw from checkNotNull, while
 * query and resident calls return false, null or a "runtime_unavailable" result.
 */
package com.android.common.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Operation
import com.android.common.push.notificationsAllowed as publisherNotificationsAllowed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-owned entry point for the static push facade.
 *
 * Installation is allowed only once and on the main thread; service bindings and
 * resident operations must also run on the main thread.
 */
object PushCore {
    /**
     * These parse helpers and the content helpers below only delegate and never read components,
     * so they can run before install.
     */
    fun parseGlobal(raw: String): PushGlobalStrategy = PushConfigParser.parseGlobal(raw)

    fun parsePolicy(raw: String): PushTypeStrategy = PushConfigParser.parsePolicy(raw)

    fun parseContent(raw: String): Map<String, PushContentType> = PushConfigParser.parseContent(raw)

    fun parseConfig(documents: PushConfigDocuments): PushParsedConfig = PushConfigParser.parse(documents)

    fun createContent(types: Map<String, PushContentType>): PushContentCatalog = PushContentCatalog(types)

    fun resolveContent(
        content: PushContentCatalog,
        typeId: String,
        selection: PushContentSelection = PushContentSelection(),
    ): PushContent? = content.resolve(typeId, selection)

    fun resolveContent(
        config: PushParsedConfig,
        typeId: String,
        selection: PushContentSelection = PushContentSelection(),
    ): PushContent? = config.resolve(typeId, selection)

    fun contentProvider(
        config: PushParsedConfig,
        selector: PushContentSelector = PushContentSelector.DEFAULT,
    ): PushContentProvider = config.contentProvider(selector)

    /** Registers the facade event listener. */
    fun setEventListener(listener: PushEventListener) {
        PushEvents.setListener(listener)
    }

    /**
     * Runs the caller's validation inside PushConfigEvents.guard under the given context and
     * returns the validation's own result.
     */
    fun <T> validateConfig(context: PushConfigContext, validation: () -> T): T =
        PushConfigEvents.guard(context, validation)

    /**
     * Main-thread, once-only installer for the push runtime facade.
     */
    @Synchronized
    fun install(
        context: Context,
        options: PushCoreOptions,
        plan: PushPlan,
        eventListener: PushEventListener? = null,
        tokenListener: PushTokenListener? = null,
        lifecycleListener: PushLifecycleListener = object : PushLifecycleListener {},
        residentListener: ResidentEventListener = ResidentEventListener.NONE,
    ) {
        // The thread check comes before the idempotency check, so a background-thread call throws
        // even after a successful install.
        check(Looper.myLooper() == Looper.getMainLooper()) { "PushCore.install must run on the main thread" }
        // A repeated install returns silently, and its options, plan and listeners are ignored.
        if (components != null) {
            return
        }
        // Fails when PushRuntime was set up by some other path without this facade, because that
        // leaves components null while the runtime is ready.
        check(!PushRuntime.isReady()) {
            "PushRuntime is already installed; use a single initialization entry point"
        }
        // The listener is registered before any component exists, so events raised during setup
        // can reach it.
        eventListener?.let(::setEventListener)

        val app = context.applicationContext
        val publisher = AndroidNotificationPublisher(app, options.notificationTagPrefix, options.notificationId)
        // Channels are created before the engine or residents can publish into them.
        publisher.createChannels(options.channels.map(ChannelConfig::toNotificationChannel))
        // The package-manager lookup is deferred until the engine first asks for the install time,
        // and a value of zero or less throws at that point instead of during install.
        val firstInstalledAt by lazy {
            val installedAt = app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime
            check(installedAt > 0L) { "System first-install time is unavailable" }
            installedAt
        }
        val store: PushStore = SharedPreferencesPushStore(app, options.storageName)
        // Foreground and readiness are passed as function references, so the engine reads live
        // runtime state on each call rather than values copied at install.
        val engine = PushEngine(
            store = store,
            publisher = publisher,
            listener = PushEvents.forwardingListener,
            foreground = PushRuntime::isForeground,
            ready = PushRuntime::isReady,
            firstInstallTime = { firstInstalledAt },
        )
        val currentPlan = PushPlanState(plan)
        // Every runtime trigger reaches the engine together with a lambda that snapshots the
        // current plan, so updatePlan and setStrategy take effect on the next dispatch.
        PushRuntime.install(
            context = app,
            sources = options.sources,
            lifecycleListener = lifecycleListener,
            tokenListener = tokenListener,
        ) { trigger -> engine.dispatch(trigger) { currentPlan.snapshot() } }
        // SupervisorJob keeps one failing tick from cancelling the scope's other coroutines; each
        // tick sends a SERVICE_TIMER trigger and suspends until its result.
        val serviceTimers = ServicePushTimer(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            onTick = { PushRuntime.triggerAndAwait(PushTrigger(PushSource.SERVICE_TIMER)) },
        )
        // Blocking checks and notification building for resident slots come from the same
        // publisher that handles normal pushes.
        val residents = ResidentController(
            ids = SharedPreferencesResidentIds(app, options.notificationTagPrefix),
            defaultHost = DefaultResidentHost(app),
            blockedReason = publisher::blockedReason,
            build = publisher::buildResident,
            listener = residentListener,
            onHostBound = { host ->
                // The host's own timer wins; otherwise the plan timer applies only if the host opts in.
                serviceTimers.bind(
                    owner = host,
                    policies = host.serviceTimer ?: currentPlan.timer.takeIf { host.useCoreTimer },
                )
            },
            onHostUnbound = serviceTimers::unbind,
        )
        // Assigned last, so readers see either null or a complete set. If an earlier step throws
        // after PushRuntime.install, components stays null and a later install fails the isReady
        // check.
        components = Components(engine, publisher, currentPlan, residents, serviceTimers)
    }

    /**
     * The guard wraps the null check too, so a call before install is reported under the
     * "updatePlan" APPLY context; preserveContent is handed to PushPlanState.replace unchanged.
     */
    fun updatePlan(plan: PushPlan, preserveContent: Boolean = false) {
        PushConfigEvents.guard(PushConfigContext("updatePlan", PushConfigStage.APPLY)) {
            checkNotNull(components) { "Call PushCore.install before updatePlan" }.plan.replace(plan, preserveContent)
        }
    }

    fun updateConfig(transform: (PushConfig) -> PushConfig) {
        PushConfigEvents.guard(PushConfigContext("updateConfig", PushConfigStage.APPLY)) {
            checkNotNull(components) { "Call PushCore.install before updateConfig" }.plan.updateConfig(transform)
        }
    }

    /**
     * The transform ignores the current config, so the whole config is replaced with strategy.
     */
    fun setStrategy(strategy: PushConfig) {
        updateConfig { strategy }
    }

    /**
     * Unlike the one-argument overload, this also sets the content provider, which may be null.
     */
    fun setStrategy(strategy: PushConfig, content: PushContentProvider?) {
        PushConfigEvents.guard(PushConfigContext("setStrategy", PushConfigStage.APPLY)) {
            checkNotNull(components) { "Call PushCore.install before setStrategy" }.plan.setStrategy(strategy, content)
        }
    }

    fun setContent(content: PushContentProvider?) {
        PushConfigEvents.guard(PushConfigContext("setContent", PushConfigStage.APPLY)) {
            checkNotNull(components) { "Call PushCore.install before setContent" }.plan.setContent(content)
        }
    }

    /**
     * Needs no install; it schedules through WorkManager under uniqueWorkName, with a default
     * interval of 30 minutes.
     */
    fun schedulePeriodic(
        context: Context,
        enabled: Boolean = true,
        intervalMinutes: Long = 30L,
        uniqueWorkName: String = "push_core_periodic_trigger",
    ): Operation = PushPeriodicScheduler.schedule(context, enabled, intervalMinutes, uniqueWorkName)

    val currentToken: PushToken?
        get() = PushTokens.current

    fun isForeground(): Boolean = PushRuntime.isForeground()

    val hasEnteredForeground: Boolean
        get() = PushRuntime.hasEnteredForeground

    fun notificationsAllowed(context: Context): Boolean = publisherNotificationsAllowed(context)

    fun refreshToken(context: Context) {
        PushTokens.refresh(context)
    }

    /**
     * Hands the trigger to the runtime without waiting, whereas triggerAndAwait suspends until a
     * PushResult is available.
     */
    fun trigger(trigger: PushTrigger) {
        PushRuntime.trigger(trigger)
    }

    suspend fun triggerAndAwait(trigger: PushTrigger): PushResult = PushRuntime.triggerAndAwait(trigger)

    suspend fun checkEligibility(
        typeId: String,
        trigger: PushTrigger,
        assumeBackground: Boolean = false,
        presentation: NotificationPresentation? = null,
    ): String? {
        // Before install this returns the reason "runtime_unavailable"; otherwise the engine
        // decides using the current plan snapshot.
        val current = components ?: return "runtime_unavailable"
        return current.engine.checkEligibility(
            typeId,
            trigger,
            assumeBackground,
            presentation,
        ) { current.plan.snapshot() }
    }

    /**
     * Returns false when install has not run.
     */
    suspend fun clearDeliveryRecords(): Boolean = components?.engine?.clearDeliveryRecords() ?: false

    fun cancel(typeId: String) {
        // Does nothing before install.
        components?.publisher?.cancelType(typeId)
    }

    fun consumeOpenIntent(intent: Intent?): PushDispatchEvent? = PushInteractions.consumeOpenIntent(intent)

    /** Bind [service] to the plan's timer policies; must run on the main thread. */
    fun bindForegroundService(service: Service) {
        checkServiceThread()
        val current = checkNotNull(components) { "Call PushCore.install before binding a foreground service" }
        // Binds the service to the plan's timer flow, so later plan changes to the timer reach the
        // bound service.
        current.serviceTimers.bind(service, current.plan.timer)
    }

    /** Bind [service] to the given [policies]; must run on the main thread. */
    fun bindForegroundService(service: Service, policies: StateFlow<ServiceTimerPolicy?>) {
        checkServiceThread()
        val current = checkNotNull(components) { "Call PushCore.install before binding a foreground service" }
        current.serviceTimers.bind(service, policies)
    }

    fun unbindForegroundService(service: Service) {
        checkServiceThread()
        // The thread is still checked, but before install the unbind does nothing.
        components?.serviceTimers?.unbind(service)
    }

    private fun checkServiceThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Foreground service bindings must run on the main thread"
        }
    }

    fun showResident(
        slotId: String,
        presentation: NotificationPresentation,
        host: ResidentHost? = null,
    ): ResidentResult {
            // A thread check precedes the install check, so an off-main call throws even before
            // install.
            checkResidentThread()
        // Before install this returns a failed ResidentResult with the reason
        // "runtime_unavailable" instead of throwing.
        return components?.residents?.show(slotId, presentation, host)
            ?: ResidentResult(false, null, "runtime_unavailable")
    }

    fun updateResident(
        slotId: String,
        presentation: NotificationPresentation,
        host: ResidentHost? = null,
    ): ResidentResult {
        checkResidentThread()
        return components?.residents?.update(slotId, presentation, host)
            ?: ResidentResult(false, null, "runtime_unavailable")
    }

    fun hideResident(slotId: String, host: ResidentHost? = null): ResidentResult {
        checkResidentThread()
        return components?.residents?.hide(slotId, host)
            ?: ResidentResult(false, null, "runtime_unavailable")
    }

    private fun checkResidentThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Resident operations must run on the main thread"
        }
    }

    @Volatile
    private var components: Components? = null

    private class Components(
        val engine: PushEngine,
        val publisher: AndroidNotificationPublisher,
        val plan: PushPlanState,
        val residents: ResidentController,
        val serviceTimers: ServicePushTimer,
    )
}
