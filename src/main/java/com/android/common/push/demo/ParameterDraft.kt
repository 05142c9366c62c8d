/*
 * Holds an editable JSONObject parsed from the edited text. It reads, writes, removes or swaps
 * values by a path of key or index strings, the same shape JsonTree uses. changedCount compares
 * the original text with the current root by flattening both into maps from path to typed value.
 * integer checks numeric input against bounds chosen by field name.
 */
package com.android.common.push.demo

import org.json.JSONArray
import org.json.JSONObject

class ParameterDraft(val original: String, edited: String = original) { // 按字段路径编辑 JSON 参数草稿，并统计相对原文的改动数
    val root = JSONObject(edited)

    /**
     * Walks from the root, so an empty path returns the root; a missing key makes JSONObject.get
     * throw, a key that is not a number on an array throws NumberFormatException, and stepping
     * past a leaf calls error.
     */
    fun at(path: List<String>): Any = path.fold(root as Any) { node, key ->
        when (node) { is JSONObject -> node.get(key); is JSONArray -> node.get(key.toInt()); else -> error("字段路径无效") }
    }

    fun set(path: List<String>, value: Any) {
        // The parent is found through at(), so every step before the last must already exist; the
        // root itself cannot be replaced.
        require(path.isNotEmpty()); val parent = at(path.dropLast(1)); val key = path.last()
        when (parent) { is JSONObject -> parent.put(key, value); is JSONArray -> parent.put(key.toInt(), value); else -> error("字段父级无效") }
    }

    fun remove(path: List<String>) {
        require(path.isNotEmpty()); val parent = at(path.dropLast(1)); val key = path.last()
        // A parent that is neither object nor array is skipped with no error, unlike set.
        when (parent) { is JSONObject -> parent.remove(key); is JSONArray -> parent.remove(key.toInt()) }
    }

    fun move(path: List<String>, index: Int, direction: Int) {
        val array = at(path) as JSONArray
        val target = index + direction
        // index 2 with direction -1 swaps elements 2 and 1; moving the first element up or the
        // last down fails here with IllegalArgumentException.
        require(index in 0 until array.length() && target in 0 until array.length())
        val value = array.get(index); array.put(index, array.get(target)); array.put(target, value)
    }

    private fun flatten(node: Any, path: String, out: MutableMap<String, String>) { // 展开为带键长前缀的路径，避免含 / 的键产生歧义
        // Paths are prefixed with the key length: key "a/b" becomes "/3:a/b". Leaves carry their
        // type name, one for all numbers, so 1 and "1" differ but Integer 1 and Long 1 do not.
        when (node) {
            is JSONObject -> if (node.length() == 0) out[path] = "{}" else node.keys().forEach { key -> flatten(node.get(key), "$path/${key.length}:$key", out) }
            is JSONArray -> if (node.length() == 0) out[path] = "[]" else (0 until node.length()).forEach { flatten(node.get(it), "$path/$it", out) }
            else -> out[path] = (if (node is Number) "Number" else node::class.java.simpleName) + ":" + node
        }
    }

    fun changedCount(): Int {
        val before = mutableMapOf<String, String>()
        val after = mutableMapOf<String, String>()
        flatten(JSONObject(original), "", before)
        flatten(root, "", after)
        // Using the union of keys counts changed, added and removed leaves once each:
        // {"a":1,"b":[2]} against {"a":"1","b":[]} differs at /1:a, /1:b/0 and /1:b, giving 3.
        return (before.keys + after.keys).count { before[it] != after[it] }
    }

    companion object {
        fun integer(field: String, text: String): Long {
            val value = text.toLongOrNull() ?: error("请输入整数")
            // Text that is not an integer fails with IllegalStateException; dailyLimit accepts -1,
            // serviceTimerIntervalMinutes needs at least 15, and unknown fields need at least 0.
            val min = when (field) { "windowMinutes" -> 1; "dailyLimit" -> -1; "serviceTimerIntervalMinutes" -> 15; else -> 0 }
            val max = if (field == "sameTypeDuplicateWindowMillis") Long.MAX_VALUE else Int.MAX_VALUE.toLong()
            require(value in min..max) { "请输入 $min 至 $max 之间的整数" }
            return value
        }
    }
}
