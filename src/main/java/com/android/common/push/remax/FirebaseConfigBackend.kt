/*
 * Adapts FirebaseRemoteConfig to RemoteConfigBackend: fetchAndActivate suspends until the Firebase
 * task completes, and activatedValues maps each key's source to RemoteValueSource, keeps only
 * remote and default entries, and passes them through pushSnapshotValues.
 */
package com.android.common.push.remax

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

internal class FirebaseConfigBackend(
    private val remote: FirebaseRemoteConfig
) : RemoteConfigBackend {
    override suspend fun fetchAndActivate(): Boolean = remote.fetchAndActivate().awaitResult()

    override fun activatedValues(): Map<String, RemotePushParameter> =
        remote.all.mapNotNull { (key, value) ->
            // Static (in-app fallback) values are skipped.
            val source = when (value.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> RemoteValueSource.REMOTE
                FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> RemoteValueSource.DEFAULT
                else -> return@mapNotNull null
            }
            key to RemotePushParameter(value.asString(), source)
        }.toMap().let(::pushSnapshotValues)
}
