/*
 * Exposes remote push configuration as typed push strategies. initializeRemote or refreshRemote
 * yields a RemaxRemoteSnapshot, and readGlobal, readPolicy and readContent then take one
 * parameter's JSON from that snapshot. Each of these goes through read, which runs the caller's
 * prepare transform and then the parser inside nested PushCore.validateConfig contexts and wraps
 * the outcome in a Result. The public parse and document functions skip the snapshot and work on
 * raw text directly. Every one of them builds a fresh RemaxPushConfigParser for the given package
 * name, so no parser state is carried between calls.
 */
package com.android.common.push.remax

import android.content.Context

import com.android.common.push.PushConfigContext
import com.android.common.push.PushConfigStage
import com.android.common.push.PushContentType
import com.android.common.push.PushCore
import com.android.common.push.PushGlobalStrategy
import com.android.common.push.PushParsedConfig
import com.android.common.push.PushTypeStrategy

import java.util.concurrent.CancellationException

/**
 * Business parser mounted on top of the Firebase Remote Config lifecycle.
 */
object PushConfigRemax {

    /**
     * The flag is not stored here; reads and writes go straight to RemaxPushConfigLog.enabled, so
     * every user of that log sees the same setting.
     */
    var logEnabled: Boolean
        get() = RemaxPushConfigLog.enabled
        set(value) { RemaxPushConfigLog.enabled = value }

    fun initializeLogging(context: Context) {
        RemaxPushConfigLog.initialize(context)
    }

    /**
     * A new RemaxFirebaseRemoteConfig is built on every call, and a null app name is handed to it
     * unchanged.
     */
    suspend fun initializeRemote(firebaseAppName: String? = null): RemaxRemoteSnapshot {
        return RemaxFirebaseRemoteConfig(firebaseAppName).initialize()
    }

    suspend fun refreshRemote(firebaseAppName: String? = null): RemaxRemoteSnapshot {
        return RemaxFirebaseRemoteConfig(firebaseAppName).refresh()
    }

    suspend fun readGlobal(
        snapshot: RemaxRemoteSnapshot,
        packageName: String?,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL,
        prepare: (String) -> String = { it }
    ): Result<RemaxParsedParameter<PushGlobalStrategy>?> {
        // The same audience is used twice: once for the validation contexts inside read and once
        // to choose the document parseGlobal parses.
        return read(snapshot, packageName, RemaxPushParameter.GLOBAL, audience, prepare) { raw ->
            parseGlobal(raw, audience, packageName)
        }
    }

    suspend fun readPolicy(
        snapshot: RemaxRemoteSnapshot,
        packageName: String?,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL,
        prepare: (String) -> String = { it }
    ): Result<RemaxParsedParameter<PushTypeStrategy>?> {
        return read(snapshot, packageName, RemaxPushParameter.POLICY, audience, prepare) { raw ->
            parsePolicy(raw, audience, packageName)
        }
    }

    suspend fun readContent(
        snapshot: RemaxRemoteSnapshot,
        packageName: String?
    ): Result<RemaxParsedParameter<Map<String, PushContentType>>?> {
        // Content has no audience, so the contexts carry a null audience and prepare
        // passes the text through unchanged.
        return read(
            snapshot,
            packageName,
            RemaxPushParameter.CONTENT,
            audience = null,
            prepare = { it },
            parse = { raw -> parseContentDocument(raw, packageName) }
        )
    }

    private fun parseContentDocument(raw: String, packageName: String?): Map<String, PushContentType> {
        return parseContent(raw, packageName)
    }

    /**
     * Reads the parameter's JSON from the snapshot; a missing value yields a successful null result,
     * any other failure except cancellation is returned as a failed result.
     */
    private suspend fun <T> read(
        snapshot: RemaxRemoteSnapshot,
        packageName: String?,
        parameter: RemaxPushParameter,
        audience: RemaxPushAudience?,
        prepare: (String) -> String,
        parse: (String) -> T,
    ): Result<RemaxParsedParameter<T>?> {
        return try {
            // A parameter that is absent from the snapshot ends here as Result.success(null),
            // before any validation context is opened or prepare is called.
            val raw = snapshot.json(packageName, parameter) ?: return Result.success(null)
            val parsed = PushCore.validateConfig(
                PushConfigContext(
                    operation = "readPushParameter",
                    stage = PushConfigStage.PARSE,
                    parameterKeys = listOf(parameter.key),
                    audience = audience?.wireName,
                    source = "remote"
                )
            ) {
                // This inner context carries the VALIDATE stage so that a failure in prepare is
                // reported apart from the outer PARSE stage.
                val prepareContext = PushConfigContext(
                    operation = "preparePushParameter",
                    stage = PushConfigStage.VALIDATE,
                    parameterKeys = listOf(parameter.key),
                    audience = audience?.wireName,
                    source = "remote"
                )
                val prepared = try {
                    PushCore.validateConfig(prepareContext) { prepare(raw) }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (exception: Exception) {
                    // The failure is logged with the prepare context and then rethrown, so the
                    // outer validateConfig and the outer catch still receive it.
                    RemaxPushConfigLog.configurationValidation(prepareContext, exception)
                    throw exception
                }
                // The result keeps the original raw text, not the prepared text that was actually
                // parsed.
                RemaxParsedParameter(parse(prepared), raw)
            }
            Result.success(parsed)
        } catch (cause: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate; any other exception, including
            // ones raised by parse, becomes Result.failure.
            throw cause
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    fun globalDocument(
        raw: String,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL,
        packageName: String? = null
    ): String {
        // Returns the text the parser selects from raw for the GLOBAL parameter and this audience,
        // without building a strategy from it.
        return parser(packageName).selectedDocument(raw, RemaxPushParameter.GLOBAL, audience)
    }

    fun policyDocument(
        raw: String,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL,
        packageName: String? = null
    ): String {
        return parser(packageName).selectedDocument(raw, RemaxPushParameter.POLICY, audience)
    }

    fun parseGlobal(
        raw: String,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL,
        packageName: String? = null
    ): PushGlobalStrategy {
        return parser(packageName).parseGlobal(raw, audience)
    }

    fun parsePolicy(
        raw: String,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL,
        packageName: String? = null
    ): PushTypeStrategy {
        return parser(packageName).parsePolicy(raw, audience)
    }

    fun parseContent(
        raw: String,
        packageName: String? = null
    ): Map<String, PushContentType> {
        return parser(packageName).parseContent(raw)
    }

    /** Parses all documents into the strategy for the given audience. */
    fun parseConfig(
        documents: RemaxPushDocuments,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL,
        packageName: String? = null
    ): PushParsedConfig {
        return parser(packageName).parse(documents, audience)
    }

    /**
     * Parses the strategy of every audience.
     */
    fun parseStrategies(
        documents: RemaxPushDocuments,
        packageName: String? = null
    ): Map<RemaxPushAudience, PushParsedConfig> {
        return parser(packageName).parseProfiles(documents)
    }

    private fun parser(packageName: String?): RemaxPushConfigParser {
        // A non-null package name is passed to the parser's constructor, while null uses the
        // no-argument constructor. For example, parser(null) and parser("a.b") give two
        // differently built parsers, and neither is cached.
        return packageName?.let(::RemaxPushConfigParser) ?: RemaxPushConfigParser()
    }
}
