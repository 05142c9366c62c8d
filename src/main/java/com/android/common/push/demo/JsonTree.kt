/*
 * Turns a JSON object into the flat rows of a tree that can be opened and closed. It keeps the set
 * of open paths as its only changing state. A path is a list of object keys or array indices as
 * strings, and the empty list is the root. toggle, expandAll and collapseAll change that set, and
 * rows() reads it, so rows must be fetched again after each change.
 */
package com.android.common.push.demo

import org.json.JSONArray
import org.json.JSONObject

class JsonTree(private val root: JSONObject) {
    data class Row( // 树视图中可见的一行
        val path: List<String>,
        val depth: Int,
        val text: String,
        val expandable: Boolean = false,
        val expanded: Boolean = false,
    )

    private val expanded: MutableSet<List<String>> = mutableSetOf(emptyList()) // 默认展开根节点

    /**
     * remove returns false when the path was closed, so only then is a copy added; toList stores
     * its own list, so a caller that later changes the list it passed does not change the stored
     * key.
     */
    fun toggle(path: List<String>) { if (!expanded.remove(path)) expanded.add(path.toList()) } // 在展开和折叠状态之间切换

    /**
     * This also drops the root's empty path, so the next rows() shows even the root closed.
     */
    fun collapseAll() { expanded.clear() } // 清空记录，深层节点不会在重新展开时复活

    fun expandAll() { // 一次性展开所有层级
        fun visit(node: Any, path: List<String>) {
            // Leaves stop here and never enter the set; empty containers do enter it, which
            // changes nothing because they render as a single row.
            val list = children(node) ?: return
            expanded += path
            list.forEach { (k, v) -> visit(v, path + k) }
        }
        visit(root, emptyList())
    }

    fun rows(): List<Row> = buildList { // 只把展开后可见的 JSON 投影为行，避免渲染完整的巨大对象树
        fun visit(node: Any, path: List<String>, depth: Int, prefix: String, comma: String) {
            val list = children(node)
            if (list == null) {
                val value = if (node is String) JSONObject.quote(node) else node.toString()
                add(Row(path, depth, prefix + value + comma, false, false))
                return
            }
            val open = if (node is JSONObject) "{" else "["
            val close = if (node is JSONObject) "}" else "]"
            // An empty container is one row that cannot be opened, e.g. "k": {}, with its trailing
            // comma.
            if (list.isEmpty()) { add(Row(path, depth, prefix + open + close + comma, false, false)); return }
            val isExpanded = path in expanded
            // A closed object under key "a" with 3 members that is not last reads "a": { … },  · 3
            // 项; an open one shows only "a": { and gets a closing row later.
            add(Row(path, depth, prefix + open + if (isExpanded) "" else " … $close$comma  · ${list.size} 项", true, isExpanded))
            if (isExpanded) {
                // Each child except the last gets "," so the open rows read as valid JSON; object
                // children are prefixed with their quoted key, array children with nothing.
                list.forEachIndexed { index, (key, value) ->
                    visit(value, path + key, depth + 1, if (node is JSONObject) "${JSONObject.quote(key)}: " else "",
                        if (index < list.lastIndex) "," else "")
                }
                // The closing bracket row is at the parent's depth and carries the parent's own
                // comma.
                add(Row(path, depth, close + comma, false, false))
            }
        }
        visit(root, emptyList(), 0, "", "")
    }
    /**
     * Objects list members in JSONObject.keys() order; arrays use their indices as keys, "0", "1"
     * and so on, which is what at() in ParameterDraft expects.
     */
    private fun children(node: Any): List<Pair<String, Any>>? = when (node) { // 统一列出对象和数组的直接子级，叶子返回 null
        is JSONObject -> node.keys().asSequence().map { it to node.get(it) }.toList()
        is JSONArray -> (0 until node.length()).map { it.toString() to node.get(it) }
        else -> null
    }
}
