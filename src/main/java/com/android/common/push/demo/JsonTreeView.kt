/*
 * A scrolling Android view that shows JsonTree rows as one monospace label per row. Every change
 * rebuilds all labels from tree.rows(). Clicking a row that can open toggles it and renders again.
 * Rows that cannot open have selectable text instead. The scroll position is kept after a toggle
 * or expandAll, but goes back to the top on a new document or collapseAll.
 */
package com.android.common.push.demo

import android.content.Context
import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

class JsonTreeView(context: Context, document: JSONObject) : ScrollView(context) {
    private var tree = JsonTree(document)
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    init { setFillViewport(true); background = DemoUi.surface(context, 0xFFF2F7FB.toInt(), 12); addView(rows, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); render() }
    fun setDocument(document: JSONObject) { tree = JsonTree(document); render(resetScroll = true) }
    fun expandAll() { tree.expandAll(); render() }
    fun collapseAll() { tree.collapseAll(); render(resetScroll = true) }
    private fun render(resetScroll: Boolean = false) {
        // The offset is read before the labels are removed, while the old content still holds it.
        val savedScroll = if (resetScroll) 0 else scrollY
        rows.removeAllViews()
        tree.rows().forEach { row ->
            val marker = when { row.expandable && row.expanded -> "▾ "; row.expandable -> "▸ "; else -> "  " }
            rows.addView(DemoUi.label(context, "$marker${row.text}", 12, if (row.expandable) DemoUi.accent else DemoUi.ink).apply {
                // Indent is 10dp plus 12dp per level, capped at depth 8: depth 3 gives 46dp, and
                // depth 12 still gives 106dp.
                typeface = Typeface.MONOSPACE; setPadding(DemoUi.dp(context, 10 + minOf(row.depth, 8) * 12), DemoUi.dp(context, 8), DemoUi.dp(context, 10), DemoUi.dp(context, 8))
                if (row.expandable) {
                    minimumHeight = DemoUi.dp(context, 44)
                    // Keys are escaped in JSON Pointer style, ~ before /, so the "~1" made by the
                    // second replace is not escaped again: ["a/b","0"] gives "/a~1b/0"; the root
                    // gives "/".
                    val path = row.path.takeIf { it.isNotEmpty() }?.joinToString("/", "/") { it.replace("~", "~0").replace("/", "~1") } ?: "/"
                    contentDescription = "${if (row.expanded) "折叠" else "展开"} JSON 节点 $path"
                    // The listener captures this row's path; toggle followed by render() keeps the
                    // current scroll.
                    isFocusable = true; isClickable = true; setOnClickListener { tree.toggle(row.path); render() }
                } else setTextIsSelectable(true)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        post { scrollTo(0, savedScroll) } // 重新布局后恢复滚动位置
    }
}
