/*
 * Builds JSON diagnostic events for remote push-parameter reads, fetch failures and configuration
 * failures, and sends them to a replaceable sink that defaults to Android debug logging. Each
 * entry point hands a builder lambda to event. If logging is enabled, event pretty-prints the
 * object, cuts it with splitLogJson and writes the parts under a lock, so the parts of one event
 * stay together and share one sequence id. Read events pass keys and string values through the
 * codec so they are logged decoded.
 */
package com.android.common.push.remax

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.android.common.push.PushConfigContext
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

internal object RemaxPushConfigLog {
    const val TAG = "PushConfigRemax"

    /**
     * Holds the enabled flag behind the enabled property and the debuggable bit stored by
     * initialize.
     */
    private val settings = RemaxLogSettings()
    /**
     * Only incremented inside the lock, so ids rise in the same order that events are written.
     */
    private val sequence = AtomicLong()
    private val lock = Any()
    /**
     * Receives one chunk per call, with its header if it has one; internal var so code in the
     * module can redirect output.
     */
    internal var write: (String) -> Unit = { Log.d(TAG, it) }

    var enabled: Boolean
        get() = settings.enabled
        set(value) {
            settings.enabled = value
        }

    fun initialize(context: Context) {
        // Infix and binds tighter than !=, so this tests (flags and FLAG_DEBUGGABLE) != 0.
        settings.debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    internal fun parameterRead(
        plainKey: String,
        selected: RemotePushParameter?,
        decoded: String?,
        codec: RemoteParameterCodec,
        error: Exception? = null
    ) {
        // Keys not declared in RemaxPushParameter return before any JSON is built.
        if (RemaxPushParameter.entries.none { it.key == plainKey }) return
        event {
            JSONObject().apply {
                put("key", plainKey)
                // An error takes precedence over the selected source; a null selection or any
                // other source falls through to the last branch.
                put("\u6765\u6e90", when {
                    error != null -> "\u672a\u77e5"
                    selected?.source == RemoteValueSource.REMOTE -> "\u8fdc\u7aef\u5df2\u6fc0\u6d3b\u503c"
                    selected?.source == RemoteValueSource.DEFAULT -> "Firebase \u672c\u5730\u9ed8\u8ba4\u503c"
                    else -> "\u65e0"
                })
                // JSON null when the read failed, otherwise whether the selected value came from
                // the remote source.
                put("\u8fdc\u7aef\u5df2\u914d\u7f6e", if (error != null) JSONObject.NULL else selected?.source == RemoteValueSource.REMOTE)
                // Precedence is error, then missing selection, then a null, empty or whitespace
                // value; the value branches below may overwrite this entry.
                put("\u72b6\u6001", when {
                    error != null -> "\u8bfb\u53d6\u5931\u8d25"
                    selected == null -> "\u672a\u914d\u7f6e"
                    decoded.isNullOrBlank() -> "\u503c\u4e3a\u7a7a"
                    else -> "\u8bfb\u53d6\u6210\u529f"
                })
                if (error != null) {
                    put("\u9519\u8bef", errorJson(error))
                }
                if (decoded != null) {
                    put("\u503c", when {
                        // If decoding returned the raw text unchanged and that text looks like
                        // ciphertext, decoding is taken as failed: the value is logged as null and
                        // the status entry is replaced. This check runs before the JSON checks, so
                        // such text is never parsed.
                        selected?.value == decoded && codec.isCiphertextCandidate(decoded) -> {
                            put("\u72b6\u6001", "\u89e3\u5bc6\u5931\u8d25")
                            JSONObject.NULL
                        }
                        // Leading whitespace is ignored. On a parse failure the status and error
                        // entries are replaced with a fixed JSONException record, overwriting any
                        // earlier error entry.
                        decoded.trimStart().startsWith("{") ->
                            runCatching { plainJson(JSONObject(decoded), codec) }
                                .getOrElse {
                                    put("\u72b6\u6001", "JSON \u683c\u5f0f\u9519\u8bef")
                                    put("\u9519\u8bef", JSONObject().put("\u7c7b\u578b", "JSONException").put("\u4fe1\u606f", "Invalid JSON"))
                                    JSONObject.NULL
                                }
                        decoded.trimStart().startsWith("[") ->
                            runCatching { plainJson(JSONArray(decoded), codec) }
                                .getOrElse {
                                    put("\u72b6\u6001", "JSON \u683c\u5f0f\u9519\u8bef")
                                    put("\u9519\u8bef", JSONObject().put("\u7c7b\u578b", "JSONException").put("\u4fe1\u606f", "Invalid JSON"))
                                    JSONObject.NULL
                                }
                        else -> decoded
                    })
                } else {
                    put("\u503c", JSONObject.NULL)
                }
            }
        }
    }

    // Decodes keys and string values recursively; keys starting with "rem_" are dropped.
    private fun plainJson(value: Any, codec: RemoteParameterCodec): Any {
        // Example: {"k":["abc",3]} passes "k" through plainKey, recurses into the array, decodes
        // "abc" with codec.value and keeps 3 as is.
        return when (value) {
            is JSONObject -> JSONObject().also { result ->
                value.keys().forEach { key ->
                    val plainKey = codec.plainKey(key)
                    // The check runs on the decoded key after trimming, so " rem_x" is dropped
                    // too.
                    if (!plainKey.trimStart().startsWith("rem_")) {
                        result.put(plainKey, plainJson(value.get(key), codec))
                    }
                }
            }
            is JSONArray -> JSONArray().also { result ->
                for (index in 0 until value.length()) {
                    result.put(plainJson(value.get(index), codec))
                }
            }
            is String -> {
                val plain = codec.value(value)
                // Ciphertext-looking strings that come back unchanged are masked as JSON null
                // rather than logged raw.
                if (codec.isCiphertextCandidate(value) && plain == value) {
                    JSONObject.NULL
                } else {
                    plain
                }
            }
            else -> value
        }
    }

    internal fun parameterFetch(activated: Boolean, error: Exception?) {
        // Successful fetches produce no event.
        if (error == null) return
        event {
            JSONObject().apply {
                put("keys", JSONArray(RemaxPushParameter.entries.map { it.key }))
                put("\u72b6\u6001", "\u62c9\u53d6\u5931\u8d25")
                put("\u65b0\u503c\u5df2\u6fc0\u6d3b", activated)
                put("\u9519\u8bef", errorJson(error))
            }
        }
    }

    internal fun configurationParse(context: PushConfigContext, error: Exception? = null) {
        // A null error logs nothing.
        if (error != null) configurationFailure(context, "\u89e3\u6790\u5931\u8d25", error)
    }

    internal fun configurationValidation(context: PushConfigContext, error: Exception) =
        configurationFailure(context, "\u6821\u9a8c\u5931\u8d25", error)

    internal fun configurationBundle(context: PushConfigContext, error: Exception) =
        configurationFailure(context, "\u89e3\u6790\u6216\u6821\u9a8c\u5931\u8d25", error)

    /**
     * Shared by the three configuration callers, which differ only in the status string. The
     * audience entry appears only when it is non-null, and unknown audiences are written verbatim.
     */
    private fun configurationFailure(context: PushConfigContext, status: String, error: Exception) {
        event {
            JSONObject().apply {
                put("keys", JSONArray(context.parameterKeys))
                put("\u72b6\u6001", status)
                put("\u64cd\u4f5c", context.operation)
                context.audience?.let {
                    put("\u6e20\u9053", when (it) {
                        "paid" -> "\u4e70\u91cf"
                        "natural" -> "\u81ea\u7136"
                        else -> it
                    })
                }
                put("\u9519\u8bef", errorJson(error))
            }
        }
    }

    private fun errorJson(error: Throwable) = JSONObject().apply {
        put("\u7c7b\u578b", error.javaClass.simpleName)
        // A null message becomes JSON null, so the key is always present.
        put("\u4fe1\u606f", error.message ?: JSONObject.NULL)
    }

    private fun event(build: () -> JSONObject) {
        // The builder only runs when logging is enabled, so disabled logging builds no JSON.
        if (!enabled) return
        // Swallows exceptions from build, toString or write, so logging never throws into callers.
        runCatching {
            val json = build().toString(2)
            val parts = splitLogJson(json)
            synchronized(lock) {
                val id = sequence.incrementAndGet()
                parts.forEachIndexed { index, part ->
                    val header = if (parts.size == 1) "" else "[event=$id part=${index + 1}/${parts.size}]\n"
                    write(header + part)
                }
            }
        }
    }
}

// Splits the text into chunks of at most maxBytes UTF-8 bytes, preferring to cut after a newline.
internal fun splitLogJson(json: String, maxBytes: Int = 3_000): List<String> {
    // Four bytes is the longest UTF-8 code point, so every chunk takes at least one and the loop
    // always advances.
    require(maxBytes >= 4)
    val parts = mutableListOf<String>()
    var start = 0
    // Empty input yields an empty list.
    while (start < json.length) {
        var end = start
        var bytes = 0
        var lastLine = -1
        while (end < json.length) {
            // codePointAt joins surrogate pairs into one 4-byte code point.
            val codePoint = json.codePointAt(end)
            val codePointBytes = when {
                codePoint <= 0x7F -> 1
                codePoint <= 0x7FF -> 2
                codePoint <= 0xFFFF -> 3
                else -> 4
            }
            if (bytes + codePointBytes > maxBytes) break
            bytes += codePointBytes
            end += Character.charCount(codePoint)
            // Records the index just past the newline, so a cut there keeps the newline in the
            // earlier chunk.
            if (codePoint == '\n'.code) lastLine = end
        }
        // Example: with maxBytes 4, "ab\ncdef" first scans to end 4 with lastLine 3, giving
        // "ab\n"; then "cdef" fits exactly. The last chunk is never cut back.
        if (end < json.length && lastLine > start) end = lastLine
        parts += json.substring(start, end)
        start = end
    }
    return parts
}
