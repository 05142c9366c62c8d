/*
 * Provides sample global, policy and content documents split by natural and paid audience, plus
 * helpers for the Remote Config tests. encrypted prepares a value map, serve writes that map as a
 * JSON object and points the client at the file, and initializeFirebase sets up the default app
 * with no fetch throttling. A test calls initializeFirebase before creating a repository and calls
 * serve before each refresh that should see new values.
 */
package com.android.common.push.remax

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Audience-split sample documents and the Remote Config server file the stand-in reads. */
internal object RemaxFixtures {
    const val PACKAGE = "com.example.app"
    /**
     * The paid limit of 5 here is what the tests' limit of 7 is compared against.
     */
    const val GLOBAL = """{"natural":{"dailyLimit":3},"paid":{"dailyLimit":5}}"""
    /**
     * Both audiences prioritise type "a", which CONTENT defines; renaming it to "b" breaks that
     * match.
     */
    const val POLICY = """{"natural":{"types":{"a":{"triggers":["MANUAL"]}},"flow":{"priority":["a"]}},"paid":{"types":{"a":{"triggers":["MANUAL","FCM"]}},"flow":{"priority":["a"]}}}"""
    const val CONTENT = """{"types":{"a":{"variants":{"default":{"en":{"title":"T","body":"B"}}}}}}"""
    val documents = RemaxPushDocuments(GLOBAL, POLICY, CONTENT)

    /**
     * One temporary file, removed when the JVM exits, serves every test that calls serve.
     */
    val server: File = File.createTempFile("remote-config", ".json").also { it.deleteOnExit() }

    fun serve(values: Map<String, String>) {
        server.writeText(JSONObject(values).toString())
        // The client reads its server values from the file named by this property, so it is set
        // again on each call.
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, server.path)
    }

    /** The same values under their encrypted keys, encrypted for [packageName]. */
    fun encrypted(values: Map<String, String>, packageName: String = PACKAGE): Map<String, String> {
        val codec = RemoteParameterCodec(packageName)
        // Both the parameter names and their texts come out of the codec, so a reader needs the
        // same packageName to recover them.
        return values.entries.associate { (key, value) -> codec.encryptedKey(key) to codec.encryptedKey(value) }
    }

    fun initializeFirebase() {
        // initializeApp refuses a second default app in the same process.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), FirebaseOptions.Builder().setApplicationId("1:0:android:0").build())
        // An interval of 0 makes every fetchAndActivate read the file again instead of reusing the
        // last values.
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build())
    }
}
