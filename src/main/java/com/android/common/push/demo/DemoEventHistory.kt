package com.android.common.push.demo

import org.json.JSONArray
import org.json.JSONObject

/**
 * The demo's event log: messages of one group, such as one send, gather under its title with the
 * group's latest outcome. It saves itself through [save] and reads back what it saved.
 */
internal class DemoEventHistory(raw: String?, private val save: (String) -> Unit) {
    data class Group(val id: String, val title: String, val outcome: String?, val messages: List<String>)

    /** Oldest first; unreadable saved text starts an empty log. */
    private val groups: MutableList<Group> = runCatching {
        val array = JSONArray(raw ?: "[]")
        (0 until array.length()).map { index ->
            val group = array.getJSONObject(index)
            val messages = group.getJSONArray("messages")
            Group(
                group.getString("id"),
                group.getString("title"),
                group.optString("outcome").takeIf { group.has("outcome") },
                (0 until messages.length()).map(messages::getString),
            )
        }.toMutableList()
    }.getOrDefault(mutableListOf())

    @Synchronized
    fun add(message: String, eventGroupId: String? = null, eventTitle: String, dispatchOutcome: String? = null) {
        val index = eventGroupId?.let { id -> groups.indexOfFirst { it.id == id } } ?: -1
        if (index >= 0) {
            val group = groups.removeAt(index)
            groups += group.copy(outcome = dispatchOutcome ?: group.outcome, messages = group.messages + message)
        } else {
            groups += Group(eventGroupId ?: "event:${System.nanoTime()}", eventTitle, dispatchOutcome, listOf(message))
        }
        persist()
    }

    /** Newest group first. */
    @Synchronized
    fun groups(): List<Group> = groups.asReversed().toList()

    @Synchronized
    fun snapshot(): List<String> = groups().flatMap { group -> group.messages.map { "${group.title} · $it" } }

    @Synchronized
    fun clear() {
        groups.clear()
        persist()
    }

    private fun persist() {
        save(JSONArray(groups.map { group ->
            JSONObject().put("id", group.id).put("title", group.title).put("outcome", group.outcome).put("messages", JSONArray(group.messages))
        }).toString())
    }
}
