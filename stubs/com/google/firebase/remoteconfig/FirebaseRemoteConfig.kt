// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config), which
// no registry here serves. It does a client's work against a server played by a JSON file: the
// system property firebase.remoteconfig.file names a file holding an object of parameter key ->
// string value. fetchAndActivate reads it, within the settings' fetch timeout and no more often than
// their minimum fetch interval (a fetch inside it reuses the last values read), and activates what it
// read; an unreadable or missing file is a failed fetch that keeps the values activated before.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var activated = emptyMap<String, String>()

    @Volatile
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    // The last values read from the server and when, for the minimum fetch interval.
    private var fetched: Map<String, String>? = null
    private var fetchedAt = 0L

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Fetches the server's values and activates them; true when the activated values changed. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.call(executor) {
        val current = settings
        val now = System.currentTimeMillis()
        val values = synchronized(this) { fetched?.takeIf { now - fetchedAt < current.minimumFetchIntervalInSeconds * 1_000 } }
            ?: read(current).also { synchronized(this) { fetched = it; fetchedAt = now } }
        synchronized(this) {
            (values != activated).also { activated = values }
        }
    }

    private fun read(settings: FirebaseRemoteConfigSettings): Map<String, String> {
        val path = checkNotNull(System.getProperty(SERVER_PROPERTY)) { "No Remote Config server: set $SERVER_PROPERTY" }
        val text = executor.submit<String> { File(path).readText() }.get(settings.fetchTimeoutInSeconds, TimeUnit.SECONDS)
        val json = JSONObject(text)
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    /** The activated values, each from the server. */
    val all: Map<String, FirebaseRemoteConfigValue>
        get() = activated.mapValues { (_, value) -> FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE) }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2
        const val SERVER_PROPERTY = "firebase.remoteconfig.file"

        private val executor = Executors.newCachedThreadPool { task -> Thread(task, "remote-config").apply { isDaemon = true } }
        private val instances = mutableMapOf<String, FirebaseRemoteConfig>()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseRemoteConfig =
            synchronized(instances) { instances.getOrPut(app.name) { FirebaseRemoteConfig() } }
    }
}
