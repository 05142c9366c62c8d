package com.android.common.push.remax

/** One remote parameter value and where it came from. */
data class RemotePushParameter(
    val value: String,
    val source: RemoteValueSource,
)

/** REMOTE is a value fetched and activated; DEFAULT is an in-app default. */
enum class RemoteValueSource { REMOTE, DEFAULT }

/** What CompatiblePushParameters reads parameters from. */
internal interface RemotePushParameters {
    suspend fun get(key: String): RemotePushParameter?
}

/** The Remote Config client that SharedRemoteFetch drives. */
internal interface RemoteConfigBackend {
    suspend fun fetchAndActivate(): Boolean

    fun activatedValues(): Map<String, RemotePushParameter>
}
