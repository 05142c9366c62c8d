/*
 * Shows a bottom-sheet dialog for browsing and editing one JSON configuration document, chosen by
 * key, one tree level at a time. A ParameterDraft holds the working copy, and the mutable path
 * list points at the level on screen. Every edit either goes through the draft or changes the node
 * under path, and then refresh rebuilds the body and footer from scratch. scopePath fixes the
 * shallowest level the user can go back to when the editor is opened for one type or for the flow
 * section. save checks that the effective config still equals base before it hands the whole draft
 * to app.applyConfig. saveState and the restored Bundle carry base, draft, path and scope across
 * recreation, and show must run before anything that calls refresh, because refresh fills views
 * that show creates.
 */
package com.android.common.push.demo

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.android.common.push.PushSource
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A restored Bundle takes priority over the document, typeScope and flowScope arguments for every
 * value it carries. readOnly hides every editing control, and onApplied runs only after a save
 * succeeds.
 */
class ParameterEditor(
    private val activity: Activity,
    private val app: DemoApp,
    private val key: String,
    private val onApplied: () -> Unit,
    restored: Bundle? = null,
    private val readOnly: Boolean = false,
    document: String? = null,
    typeScope: String? = null,
    flowScope: Boolean = false
) {
    private fun dp(value: Int): Int = DemoUi.dp(activity, value)
    private fun label(value: String, size: Int = 14, color: Int = DemoUi.ink, bold: Boolean = false) =
        DemoUi.label(activity, value, size, color, bold)
    private fun action(value: String, primary: Boolean = true, click: () -> Unit) =
        DemoUi.button(activity, value, primary, click)

    /**
     * The base text comes from the restored state first, then from the explicit document, then
     * from the effective config for key. The draft compares its edits against this base, so the
     * base must stay the original text even after a restore.
     */
    private val base = restored?.getString("base") ?: document ?: app.config.effective().getValue(key)
    /**
     * A restored draft resumes the edits made before recreation; without one, the draft starts
     * equal to base and has no changes.
     */
    private val draft = ParameterDraft(base, restored?.getString("draft") ?: base)
    private val scopedType = restored?.getString("typeScope") ?: typeScope
    /**
     * When restored is non-null, its stored flag wins even if it is false.
     */
    private val scopedFlow = restored?.getBoolean("flowScope") ?: flowScope
    /**
     * Computes the shallowest path the user may return to. In the policy config with a type or
     * flow scope, it starts with the lowercase audience name if the root has that key, then "flow"
     * or "types"/type. For example, with audience PAID, a root that has "paid" and scopedType "t",
     * the result is [paid, types, t]. The content config with a type gives [types, t] and never
     * has an audience prefix; otherwise the list is empty and the whole document is reachable.
     */
    private val scopePath = buildList {
            val audience = app.config.audience.name.lowercase(Locale.ROOT)
            // The !! below holds because this branch is reached without scopedFlow only when
            // scopedType is non-null.
            if (key == "push_policy_config" && (scopedType != null || scopedFlow)) {
                if (draft.root.has(audience)) add(audience)
                if (scopedFlow) add("flow")
                else addAll(listOf("types", scopedType!!))
            } else if (key == "push_content_config" && scopedType != null) {
                addAll(listOf("types", scopedType))
            }
    }
    /**
     * The starting path relies on draft, scopedType and scopePath being set above, because Kotlin
     * runs property initializers in declaration order and copyPath reads all three. A restored
     * path is used as it is.
     */
    private val path = restored?.getStringArrayList("path")?.toMutableList() ?: mutableListOf<String>().apply {
            val audience = app.config.audience.name.lowercase(Locale.ROOT)
            if (draft.root.has(audience)) add(audience)
            // The content config appends the copy path resolved from the app's stored variant and
            // locale for the scoped or selected type. Any audience prefix added above stays in
            // front of it.
            if (key == "push_content_config") {
                addAll(copyPath(scopedType ?: app.selectedType, app.selection(scopedType ?: app.selectedType).variant, app.selection(scopedType ?: app.selectedType).localeTag))
            } else if (scopePath.isNotEmpty()) {
                // A scoped editor drops the audience prefix added above and starts exactly at
                // scopePath, which already contains that prefix when it applies.
                clear()
                addAll(scopePath)
            }
    }
    /**
     * Records the first five segments at first open, so copySelectionChanged can tell whether the
     * user moved to another variant or locale. A restore keeps the original value rather than the
     * current path.
     */
    private val initialCopyPath = restored?.getStringArrayList("initialCopyPath")?.toList() ?: path.take(5)
    private val dialog = Dialog(activity)
    /**
     * Tracks the most recent child popup (field input, new group or JSON), so dismissing the sheet
     * also closes it.
     */
    private var inputDialog: Dialog? = null
    private var query = ""
    /**
     * Set while save runs, so a second tap on the save button during applyConfig returns at once.
     */
    private var applying = false
    private lateinit var search: EditText
    private lateinit var body: LinearLayout
    private lateinit var footer: LinearLayout
    private var copySelectors: LinearLayout? = null
    private lateinit var crumbs: TextView
    private lateinit var back: TextView
    var onDismiss: (() -> Unit)? = null

    /**
     * Re-evaluated on every read. The flow scope is checked first, then a type scope, then the
     * document key.
     */
    private val title: String get() =
        if (scopedFlow) "类型优先级"
        else if (scopedType != null) ParameterLabels.name(scopedType) + " · " + (if (key == "push_content_config") "文案" else "策略")
        else if (key == "push_global_config") "全局策略"
        else if (key == "push_policy_config") "类型与触发"
        else "通知文案"

    /**
     * Builds the sheet's view tree, wires the back handling and shows the dialog. body and footer
     * are lateinit, so nothing may call refresh before they are assigned here.
     */
    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = DemoUi.surface(activity, 0xfff1f4f7.toInt(), 24)
            setPadding(dp(20), dp(12), dp(20), dp(16))
            clipToOutline = true
        }
        root.addView(View(activity).apply {
            background = DemoUi.surface(activity, 0xffcad7e1.toInt(), 3)
        }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
            gravity = Gravity.CENTER
            bottomMargin = dp(18)
        })
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(title, 20, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(action("关闭", false) { close() }, LinearLayout.LayoutParams(dp(66), dp(44)))
        })
        // The hint line under the title depends on readOnly first and then on the key.
        root.addView(label({
            if (readOnly) "在线缓存 · 只读浏览"
            else if (key == "push_content_config") "保存后，该类型按所选语言和变体发送"
            else "本机草稿 · 保存前不会影响通知"
        }(), 12, DemoUi.muted).apply { setPadding(0, dp(6), 0, dp(12)) })

        // The variant and locale selector bar exists only for the content config;
        // refreshCopySelectors returns early when it is null.
        if (key == "push_content_config") {
            copySelectors = LinearLayout(activity).also {
                root.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { bottomMargin = dp(10) })
            }
        }
        crumbs = label("", 12, DemoUi.accent).apply {
            maxLines = 2
            setPadding(0, 0, 0, dp(8))
        }
        root.addView(crumbs)
        // Pops one segment only while the path is deeper than scopePath. The query is cleared
        // first so the parent level is rebuilt without a filter.
        back = action("‹  返回上一级", false) {
            if (path.size > scopePath.size) { path.removeAt(path.lastIndex); query = ""; search.setText(""); refresh(true) }
        }
        root.addView(back)
        search = EditText(activity).apply {
            hint = "搜索这一组的字段或内容"
            textSize = 14f
            isSingleLine = true
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = DemoUi.surface(activity, 0xffffffff.toInt(), 14)
            inputType = InputType.TYPE_CLASS_TEXT
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // The isInitialized guard skips refreshing if the watcher fires before body has
                // been created.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    query = s.toString(); if (::body.isInitialized) refresh(false)
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        root.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, dp(46)).apply { topMargin = dp(10); bottomMargin = dp(8) })
        body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(4), 0, dp(12)) }
        root.addView(ScrollView(activity).apply {
            isFillViewport = false
            addView(body)
            isVerticalScrollBarEnabled = false
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        footer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(footer)
        // On API 30 and up, the bottom padding grows to at least the navigation bar height. The
        // insets are returned unconsumed so child views still receive them.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val system = insets.getInsets(WindowInsets.Type.navigationBars())
                view.setPadding(dp(20), dp(12), dp(20), maxOf(dp(16), system.bottom))
            }
            insets
        }
        dialog.setContentView(root)
        // Not cancelable, so taps outside the sheet and the default back action never dismiss it
        // directly. Back is routed through the key listener below, so unsaved changes can still
        // prompt through close.
        dialog.setCancelable(false)
        // Acts only on ACTION_UP, so one press triggers one step, and returns true to consume the
        // key.
        dialog.setOnKeyListener { _, code, event ->
            if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Pops a level unless the path is at scope depth or, in a type-scoped content
                // editor, at copy depth five or more. For example, [types, t, variants, default,
                // en] has size 5, so back closes the editor instead of leaving the copy leaf.
                if (path.size > scopePath.size && !(scopedType != null && key == "push_content_config" && path.size >= 5)) {
                    path.removeAt(path.lastIndex); query = ""; search.setText(""); refresh(true)
                } else close()
                true
            } else false
        }
        // Runs for every dismissal path, including save and discard, so the child popup never
        // outlives the sheet.
        dialog.setOnDismissListener { inputDialog?.dismiss(); onDismiss?.invoke() }
        dialog.show()
        // On API 33 and up, predictive back uses a callback with the same pop-or-close rule as the
        // key listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            dialog.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
                if (path.size > scopePath.size && !(scopedType != null && key == "push_content_config" && path.size >= 5)) {
                    path.removeAt(path.lastIndex); query = ""; search.setText(""); refresh(true)
                } else close()
            }
        }
        // The sheet height is 92% of the display height, so a 2400 px screen gives 2208 px.
        DemoUi.sheetWindow(dialog, (activity.resources.displayMetrics.heightPixels * 0.92f).toInt())
        refresh(false)
        DemoUi.enter(root)
    }

    /**
     * Writes every key the constructor reads from restored, plus key and readOnly. The draft is
     * stored as its current root text, and base is kept unchanged so the change count survives
     * recreation.
     */
    fun saveState() = Bundle().apply {
        putString("key", key)
        putString("base", base)
        putString("draft", draft.root.toString())
        putStringArrayList("initialCopyPath", ArrayList(initialCopyPath))
        putStringArrayList("path", ArrayList(path))
        putBoolean("readOnly", readOnly)
        putString("typeScope", scopedType)
        putBoolean("flowScope", scopedFlow)
    }
    /**
     * The child popup is dismissed first, then the sheet, which fires the dismiss listener and
     * onDismiss.
     */
    fun dismiss() { inputDialog?.dismiss(); dialog.dismiss() }

    /**
     * Asks for confirmation only in edit mode, and only when the draft has changes or the copy
     * selection moved. "Continue editing" just closes the alert; "discard" dismisses the sheet
     * without applying anything.
     */
    private fun close() {
        if (!readOnly && (draft.changedCount() != 0 || copySelectionChanged())) AlertDialog.Builder(activity)
            .setTitle("保留这次修改？")
            .setMessage("草稿尚未保存，关闭后本机配置仍保持原样。")
            .setPositiveButton("继续编辑", null)
            .setNegativeButton("放弃修改") { _, _ -> dialog.dismiss() }
            .show()
        else dialog.dismiss()
    }

    /**
     * Returns the first five segments only when they have the shape
     * types/<type>/variants/<variant>/<locale> in the content config. A path that starts with an
     * audience segment therefore yields null.
     */
    private fun selectedCopyPath(): List<String>? = path.take(5).takeIf {
        key == "push_content_config" && it.size == 5 && it[0] == "types" && it[2] == "variants"
    }
    /**
     * True only if the selection differs from the one at open and also from the app's stored
     * selection for that type. For example, moving from [types, a, variants, default, en] to the
     * vip variant while the stored variant is still default counts as a change.
     */
    private fun copySelectionChanged(): Boolean {
        val selected = selectedCopyPath() ?: return false
        return selected != initialCopyPath &&
            (app.selection(selected[1]).variant != selected[3] || app.selection(selected[1]).localeTag != selected[4])
    }

    /**
     * Clears and rebuilds the body and footer for the node at path. Every edit handler calls it,
     * passing animate true only when the visible level changes.
     */
    private fun refresh(animate: Boolean) {
        body.removeAllViews(); footer.removeAllViews()
        // When the scoped type has no copy yet, an empty object stands in as the node, so no rows
        // render and the add-copy button can appear.
        val missingCopy = missingScopedCopy()
        val node: Any? = if (missingCopy) JSONObject() else draft.at(path)
        // A content node with title or body is a single copy entry. That view hides the
        // breadcrumbs and search and shows a preview instead.
        val copyLeaf = key == "push_content_config" && node is JSONObject && (node.has("title") || node.has("body"))
        refreshCopySelectors()
        // Breadcrumbs start with the title and then show the label of each path segment, including
        // any audience prefix.
        crumbs.text = (listOf(title) + path.map(ParameterLabels::name)).joinToString(" / ")
        crumbs.visibility = if (copyLeaf) View.GONE else View.VISIBLE
        search.visibility = if (copyLeaf || missingCopy) View.GONE else View.VISIBLE
        // The back row shows only below scope depth, and it stays hidden at a copy leaf in a
        // type-scoped editor, matching the hardware back rule in show.
        back.visibility = if (path.size > scopePath.size && (!copyLeaf || scopedType == null)) View.VISIBLE else View.GONE
        back.text = if (copyLeaf) "‹  浏览其他文案配置" else "‹  返回上一级"
        back.background = null; back.gravity = Gravity.START or Gravity.CENTER_VERTICAL; back.textSize = 12f
        back.minHeight = dp(32); back.setPadding(0, dp(5), 0, dp(5))
        // This check does not test the key, so any object with a title or body field gets a
        // preview card above its rows.
        if (node is JSONObject && (node.has("title") || node.has("body"))) copyPreview(node)
        // Object fields are listed in the order the JSON iterator yields them. Array entries
        // become their indices as strings, so every field can be appended to path uniformly.
        val keys = when (node) {
            is JSONObject -> node.keys().asSequence().toList()
            is JSONArray -> (0 until node.length()).map { it.toString() }
            else -> emptyList()
        }
        var matches = 0
        for (field in keys) {
            val value = if (node is JSONObject) node.get(field) else (node as JSONArray).get(field.toInt())
            // An array item that is a string is labelled by that string. Any other item gets a
            // one-based rule number, so index 0 shows as 规则 1.
            val name = if (node is JSONArray) (value as? String)?.let(ParameterLabels::name) ?: "规则 ${field.toInt() + 1}" else ParameterLabels.name(field)
            val summary = ParameterLabels.summary(field, value)
            // The filter matches the label, the raw key and the summary together,
            // case-insensitively. Rows that fail it are skipped and not counted in matches.
            if (query.isNotBlank() && "$name $field $summary".contains(query, ignoreCase = true).not()) continue
            matches++
            row(name, if (node is JSONObject && name != field) field else "", summary, value, path + field, node is JSONArray)
        }
        // The empty-state text tells apart a missing scoped copy, a level with no fields, and a
        // search with no hits.
        if (matches == 0) body.addView(label(
            when {
                missingCopy -> "此类型暂无文案。添加后可按语言编辑，保存前不会影响生效配置。"
                query.isBlank() -> "这一组还没有配置项"
                else -> "没有找到匹配字段"
            },
            14,
            DemoUi.muted
        ).apply { setPadding(dp(12), dp(24), 0, dp(24)) })
        if (missingCopy && !readOnly) body.addView(action("添加此类型文案", false) { createScopedCopy() })

        if (!readOnly) {
            // Group creation is offered only on the groupFrequencies object itself.
            if (node is JSONObject && path.lastOrNull() == "groupFrequencies") body.addView(action("＋ 新建频控组", false) { newGroup(node) })
            // A quietHours value that is a single object is replaced by an array holding a copy of
            // that object plus a 12:00–13:00 slot. The copy is needed because the old object is
            // still inside the node being replaced.
            if (node is JSONObject && path.lastOrNull() == "quietHours") body.addView(action("＋ 增加免打扰时段", false) {
                draft.set(path, JSONArray().put(JSONObject(node.toString()))
                    .put(JSONObject().put("start", "12:00").put("end", "13:00")))
                refresh(false)
            })
            // additions lists known fields missing from this level. Choosing one puts it straight
            // into node rather than through draft.set, then redraws.
            val additions = additions(node)
            if (additions.isNotEmpty()) body.addView(action("＋ 添加配置项", false) {
                val fields = additions.keys.toList()
                AlertDialog.Builder(activity).setTitle("选择要添加的配置")
                    .setItems(fields.map(ParameterLabels::name).toTypedArray()) { _, index ->
                        (node as JSONObject).put(fields[index], additions.getValue(fields[index])); refresh(false)
                    }.setNegativeButton("取消", null).show()
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
            // Free-form arrays get a generic add button. triggers and frequencyGroupIds are
            // restricted to a fixed option set, so they get the multi-choice picker instead.
            if (node is JSONArray && path.lastOrNull() !in listOf("triggers", "frequencyGroupIds")) body.addView(action("＋ 添加一项", false) { addArray(node) },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
            if (node is JSONArray && path.lastOrNull() in listOf("triggers", "frequencyGroupIds")) body.addView(action("选择${ParameterLabels.name(path.last())}", false) { choices(path.toList(), node) },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }

        // The footer counts changes from the draft against base; in read-only mode it shows a
        // browse hint instead.
        val changes = draft.changedCount()
        footer.addView(label(
            if (readOnly) "原始文档以分组方式展示，支持逐层浏览"
            else if (changes == 0) "点字段编辑 · 长按移除 · 保存时整组校验"
            else "$changes 处修改 · 仅影响这台设备",
            12,
            if (changes > 0) DemoUi.accent else DemoUi.muted
        ).apply { setPadding(0, dp(10), 0, dp(8)) })
        footer.addView(LinearLayout(activity).apply {
            addView(action("JSON", false) { raw() }, LinearLayout.LayoutParams(dp(80), dp(48)).apply { marginEnd = dp(10) })
            addView(action(if (readOnly) "完成" else "校验并保存到本机") {
                if (readOnly) dialog.dismiss() else save()
            }, LinearLayout.LayoutParams(0, dp(48), 1f))
        })
        if (animate) DemoUi.enter(body)
    }

    /**
     * Builds one field card. title is the display label; technical is the raw key, or empty when
     * it would repeat the title. fieldPath is path plus this field, and arrayItem adds move and
     * remove controls.
     */
    private fun row(title: String, technical: String, valueText: String, value: Any, fieldPath: List<String>, arrayItem: Boolean) {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = DemoUi.surface(activity, 0xffffffff.toInt(), 18)
            setPadding(dp(15), dp(14), dp(15), dp(14))
        }
        container.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 15, bold = true))
                if (technical.isNotEmpty()) addView(label(technical, 11, DemoUi.muted).apply { setPadding(0, dp(3), 0, 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // An editable boolean gets a switch that writes to the draft immediately, so it has no
            // value line and no click handler below.
            if (value is Boolean && !readOnly) addView(Switch(activity).apply {
                contentDescription = title
                isChecked = value
                thumbTintList = ColorStateList.valueOf(0xffffffff.toInt())
                trackTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(DemoUi.accent, 0xffc6d3dd.toInt())
                )
                setOnCheckedChangeListener { _, checked -> draft.set(fieldPath, checked); refresh(false) }
            }) else {
                val leaf = value !is JSONObject && value !is JSONArray
                addView(label(if (leaf) {
                    if (readOnly) "" else "编辑"
                } else "›", if (leaf) 12 else 25, DemoUi.accent))
            }
        })
        // String summaries may wrap to four lines; other types are capped at two.
        if (value !is Boolean || readOnly) container.addView(label(valueText, 13, DemoUi.muted).apply {
            maxLines = if (value is String) 4 else 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(7), 0, 0)
        })
        if (value !is Boolean || readOnly) container.setOnClickListener {
            if (value is JSONObject || value is JSONArray) {
                // Editable triggers or frequencyGroupIds arrays open the option picker. Every
                // other container is entered by replacing path with fieldPath.
                if (value is JSONArray && !readOnly && fieldPath.last() in listOf("triggers", "frequencyGroupIds")) choices(fieldPath, value)
                else { path.clear(); path.addAll(fieldPath); query = ""; search.setText(""); refresh(true) }
            } else if (!readOnly) edit(fieldPath, value)
        }
        // Long press removes the field from the draft after confirmation. Required-field checks
        // happen only at save.
        if (!readOnly) container.setOnLongClickListener {
            AlertDialog.Builder(activity).setTitle("删除「$title」？")
                .setMessage("仅从草稿中移除，保存时会检查必填字段。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除") { _, _ -> draft.remove(fieldPath); refresh(false) }
                .show(); true
        }
        // The array is read from the draft again only to know its length for enabling the move
        // buttons.
        if (arrayItem && !readOnly) {
            val index = fieldPath.last().toInt()
            val array = draft.at(fieldPath.dropLast(1)) as JSONArray
            container.addView(LinearLayout(activity).apply {
                // Each move button is disabled and dimmed when the target index falls outside the
                // array. For example, with a length of 3 and an index of 2, down gives 3, which is
                // not in 0 until 3.
                for ((name, delta) in listOf("↑ 上移" to -1, "↓ 下移" to 1)) addView(action(name, false) { draft.move(fieldPath.dropLast(1), index, delta); refresh(false) }.apply {
                    isEnabled = index + delta in 0 until array.length(); alpha = if (isEnabled) 1f else 0.3f
                }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginEnd = dp(6) })
                addView(action("移除", false) { draft.remove(fieldPath); refresh(false) }, LinearLayout.LayoutParams(0, dp(44), 1f))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }
        body.addView(container, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(9) })
    }

    /**
     * True when the content config is scoped to a type that has no entry under types, including
     * when types itself is absent. requireNotNull is reached only after the null check has passed.
     */
    private fun missingScopedCopy() = key == "push_content_config" && scopedType != null &&
        draft.root.optJSONObject("types")?.optJSONObject(requireNotNull(scopedType)) == null

    /**
     * Inserts a starter copy for the scoped type, with the template fields, a default variant and
     * the app's stored locale for the type. It then jumps straight to that copy leaf.
     */
    private fun createScopedCopy() {
        val type = requireNotNull(scopedType)
        val locale = app.selection(type).localeTag
        draft.root.getJSONObject("types").put(type, JSONObject()
            .put("icon", "reminder")
            .put("template", "reward_v1")
            .put("variants", JSONObject().put("default", JSONObject().put(locale,
                JSONObject().put("title", "示例通知").put("body", "这是一条演示通知。")))))
        path.clear(); path.addAll(copyPath(type, "default", locale)); query = ""; search.setText("")
        refresh(false)
    }

    /**
     * Resolves the deepest copy path that exists in the draft. It tries the requested type,
     * variant and locale, and falls back to the first type, then to default or the first variant,
     * then to en or the first locale. For example, a request for (a, vip, fr) where a only has
     * default/zh gives [types, a, variants, default, zh].
     */
    private fun copyPath(typeId: String, variantId: String, localeId: String): List<String> {
        // When the scoped type has no copy at all, it stays at scopePath so the add-copy state
        // shows.
        if (missingScopedCopy()) return scopePath.toList()
        val types = draft.root.optJSONObject("types") ?: return emptyList()
        val type = when {
            types.has(typeId) -> typeId
            else -> types.keys().asSequence().firstOrNull() ?: return emptyList()
        }
        // A shorter path is returned whenever a level is missing or empty, so callers must check
        // the size before treating the result as a copy leaf.
        val variants = types.optJSONObject(type)?.optJSONObject("variants")
            ?: return listOf("types", type)
        val variant = when {
            variants.has(variantId) -> variantId
            variants.has("default") -> "default"
            else -> variants.keys().asSequence().firstOrNull() ?: return listOf("types", type, "variants")
        }
        val locales = variants.optJSONObject(variant) ?: return listOf("types", type, "variants", variant)
        // The locale fallback does not consider the requested variant's siblings; it only picks
        // within the variant chosen above.
        val locale = when {
            locales.has(localeId) -> localeId
            locales.has("en") -> "en"
            else -> locales.keys().asSequence().firstOrNull() ?: return listOf("types", type, "variants", variant)
        }
        return listOf("types", type, "variants", variant, locale)
    }

    /**
     * Rebuilds the type, variant and locale dropdowns for the current copy leaf. It uses the path
     * when the path is at copy depth, and otherwise the selection resolved from the app. The bar
     * is hidden while the scoped copy is missing.
     */
    private fun refreshCopySelectors() {
        val bar = copySelectors ?: return
        bar.removeAllViews()
        // Each selector needs all five segments and every level present in the draft; otherwise
        // the bar stays empty.
        bar.visibility = if (missingScopedCopy()) View.GONE else View.VISIBLE
        if (missingScopedCopy()) return
        val selected = if (path.size >= 5 && path[0] == "types" && path[2] == "variants") path.take(5)
        else copyPath(scopedType ?: app.selectedType, app.selection(scopedType ?: app.selectedType).variant, app.selection(scopedType ?: app.selectedType).localeTag)
        if (selected.size < 5) return
        val types = draft.root.optJSONObject("types") ?: return
        val type = types.optJSONObject(selected[1]) ?: return
        val variants = type.optJSONObject("variants") ?: return
        val locales = variants.optJSONObject(selected[3]) ?: return
        // In a type-scoped editor the type dropdown is skipped, so only variant and locale remain.
        listOf("场景" to types, "变体" to variants, "语言" to locales).forEachIndexed { index, (name, options) ->
            if (index == 0 && scopedType != null) return@forEachIndexed
            // Maps the selector index to its path segment: type at 1, variant at 3, locale at 4.
            val current = selected[listOf(1, 3, 4)[index]]
            bar.addView(action(ParameterLabels.name(current) + " ▾", false) {
                val ids = options.keys().asSequence().toList()
                val picker = AlertDialog.Builder(activity).setTitle("选择$name")
                    .setSingleChoiceItems(ids.map(ParameterLabels::name).toTypedArray(), ids.indexOf(current)) { dialog, choice ->
                        val next = when (index) {
                            // Switching the type asks for the default variant and keeps the
                            // current locale, and copyPath falls back wherever these are absent.
                            0 -> copyPath(ids[choice], "default", selected[4])
                            1 -> copyPath(selected[1], ids[choice], selected[4])
                            else -> copyPath(selected[1], selected[3], ids[choice])
                        }
                        path.clear(); path.addAll(next); query = ""; search.setText(""); dialog.dismiss(); refresh(true)
                    }.setNegativeButton("取消", null).create()
                // Scrolls the choice list to its top after showing it; the checked item still
                // marks the current value.
                picker.show(); picker.listView.setSelection(0)
            }.apply {
                textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                contentDescription = "选择$name：${ParameterLabels.name(current)}"
                setPadding(dp(6), 0, dp(6), 0)
            }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (index < 2) marginEnd = dp(6) })
        }
    }

    /**
     * Renders the copy as a notification card. The icon name is read from the type entry named by
     * the second path segment, the title has a placeholder when it is missing, and the
     * call-to-action line appears only when cta is present.
     */
    private fun copyPreview(node: JSONObject) {
        body.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; background = DemoUi.surface(activity, 0xffeaf5fe.toInt(), 16)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(label("通知预览", 11, DemoUi.accent, bold = true))
            val iconName = draft.root.optJSONObject("types")?.optJSONObject(path.getOrNull(1) ?: "")?.optString("icon")
            addView(ImageView(activity).apply {
                setImageResource(DemoTypeIcons.drawable(iconName))
                contentDescription = "通知图标：${iconName.orEmpty()}"
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { topMargin = dp(10) })
            addView(label(node.optString("title", "未设置标题"), 17, bold = true).apply { setPadding(0, dp(10), 0, dp(5)) })
            addView(label(node.optString("body", ""), 14, DemoUi.muted))
            if (node.has("cta")) addView(label(node.optString("cta"), 13, DemoUi.accent, true).apply { setPadding(0, dp(12), 0, 0) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
    }

    /**
     * start and end fields holding two-digit HH:MM text open a 24-hour time picker. The result is
     * written zero-padded with Locale.ROOT, so 8:05 becomes "08:05". Everything else goes to the
     * text input.
     */
    private fun edit(fieldPath: List<String>, value: Any) {
        val field = fieldPath.last()
        if (field in listOf("start", "end") && value is String && value.matches(Regex("\\d{2}:\\d{2}"))) {
            TimePickerDialog(activity, { _, hour, minute ->
                draft.set(fieldPath, "%02d:%02d".format(Locale.ROOT, hour, minute)); refresh(false)
            }, value.substringBefore(':').toInt(), value.substringAfter(':').toInt(), true).show()
            return
        }
        input(fieldPath, value)
    }

    companion object {
        /**
         * Fields that are always treated as numeric and parsed through ParameterDraft.integer,
         * even when the stored value is a string.
         */
        private val nonNegativeFields = setOf(
            "dailyLimit", "minPushGapMinutes", "firstInstallDelayMinutes",
            "sameTypeDuplicateWindowMillis", "windowMinutes", "maxCount", "serviceTimerIntervalMinutes"
        )
    }

    /**
     * Opens a popup for one scalar field and writes the parsed result into the draft only when
     * parsing succeeds.
     */
    private fun input(fieldPath: List<String>, value: Any) {
        val field = fieldPath.last()
        // A field counts as numeric when its value is a Number or its name is in
        // nonNegativeFields.
        val numeric = value is Number || field in nonNegativeFields
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(12), dp(22), dp(4)) }
        content.addView(label(if (numeric) ParameterLabels.unit(field) + when (field) {
            "dailyLimit" -> " · -1 表示不限"
            "serviceTimerIntervalMinutes" -> " · 最少 15 分钟"
            else -> ""
        } else if (field == "icon") "此类型的所有语言共用图标。可填：check_in（签到）、withdraw（钱包）、treasure_chest（宝箱）、new_episodes（播放）、retention（回访）、reminder（提醒）。未知值使用提醒图标。" else "只修改当前字段，其他语言和配置会保留", 12, DemoUi.muted))
        val editor = EditText(activity).apply {
            setText(value.toString()); textSize = 17f; setTextColor(DemoUi.ink)
            setPadding(dp(12), dp(12), dp(12), dp(12)); background = DemoUi.surface(activity, 0xffffffff.toInt(), 14)
            // The signed-number keyboard allows negatives such as the -1 used by dailyLimit. The
            // decimal flag is added only for Double or Float values.
            inputType = if (numeric) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or (if (value is Double || value is Float) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0) else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = if (field in listOf("body", "compactText")) 3 else 1; maxLines = 5; setSelectAllOnFocus(true)
        }
        content.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The minus and plus buttons parse the text as Long, treating unparsable text as 0,
            // and stop at the Long bounds to avoid overflow. For example, "abc" followed by plus
            // becomes "1".
            if (numeric) addView(action("−", false) {
                (editor.text.toString().toLongOrNull() ?: 0L).let { if (it > Long.MIN_VALUE) editor.setText((it - 1L).toString()) }
            }, LinearLayout.LayoutParams(dp(46), dp(48)))
            addView(editor, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = dp(8); marginEnd = dp(8) })
            if (numeric) addView(action("＋", false) {
                (editor.text.toString().toLongOrNull() ?: 0L).let { if (it < Long.MAX_VALUE) editor.setText((it + 1L).toString()) }
            }, LinearLayout.LayoutParams(dp(46), dp(48)))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        val popup = AlertDialog.Builder(activity).setTitle(ParameterLabels.name(field)).setView(content)
            .setNegativeButton("取消", null).setPositiveButton("更新草稿", null).create()
        inputDialog = popup
        // The positive button's listener is replaced after show, so a failed parse keeps the popup
        // open instead of the default dismiss-on-click.
        popup.setOnShowListener {
            val confirm = popup.getButton(AlertDialog.BUTTON_POSITIVE)
            confirm.setOnClickListener {
                try {
                    val text = editor.text.toString()
                    // nonNegativeFields go through ParameterDraft.integer. Double and Float values
                    // must parse to a finite double, other Numbers must parse as Long, and
                    // anything else is stored as the raw text. For example, "1.5" for a Long field
                    // raises the whole-number error.
                    val next = if (field in nonNegativeFields) ParameterDraft.integer(field, text)
                    else when (value) {
                        is Double, is Float -> {
                            val number = text.toDoubleOrNull() ?: error("请输入数字")
                            require(number.isFinite()) { "请输入有效数字" }
                            number
                        }
                        is Number -> text.toLongOrNull() ?: error("请输入整数")
                        else -> text
                    }
                    // Any exception from parsing or from draft.set is shown as the editor's error,
                    // and the draft stays as it was.
                    draft.set(fieldPath, next); popup.dismiss(); refresh(false)
                } catch (error: Exception) {
                    editor.error = error.message
                }
            }
        }
        // Focuses the editor and forces the keyboard open, resizing the window so the popup stays
        // visible above it.
        popup.show(); editor.requestFocus(); popup.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Shows a multi-choice list and writes the checked items back as a new array at fieldPath.
     */
    private fun choices(fieldPath: List<String>, array: JSONArray) {
        val options = if (fieldPath.last() == "triggers") PushSource.entries.map(PushSource::name)
        else {
            // Group ids come from the effective global config, not the draft, so groups created in
            // this session but not yet saved are not offered. The audience is the first path
            // segment when it is natural or paid, and otherwise the app's audience; the lookup
            // falls back to the root object.
            val groupConfig = JSONObject(app.config.effective().getValue("push_global_config")).let {
                val audience = fieldPath.firstOrNull()?.takeIf { id -> id == "natural" || id == "paid" }
                    ?: app.config.audience.name.lowercase(Locale.ROOT)
                it.optJSONObject(audience) ?: it
            }
            groupConfig.optJSONObject("groupFrequencies")?.keys()?.asSequence()?.toList() ?: emptyList()
        }
        val current = (0 until array.length()).map(array::getString)
        // Current values are added to the options so unknown entries stay visible and can be
        // unchecked; distinct keeps each id once.
        val items = (options + current).distinct()
        val checked = BooleanArray(items.size) { items[it] in current }
        AlertDialog.Builder(activity).setTitle(ParameterLabels.name(fieldPath.last()))
            .setMultiChoiceItems(items.map(ParameterLabels::name).toTypedArray(), checked) { _, index, value -> checked[index] = value }
            .setNegativeButton("取消", null)
            .setPositiveButton("更新草稿") { _, _ ->
                draft.set(fieldPath, JSONArray(items.filterIndexed { index, _ -> checked[index] })); refresh(false)
            }.show()
    }

    /**
     * Appends a default item to the array at path according to its name, mutating the array in
     * place before redrawing.
     */
    private fun addArray(array: JSONArray) {
        when (path.lastOrNull()) {
            "priority" -> {
                // For priority, the candidates are the type ids under the object two levels up,
                // minus those already listed.
                val types = (draft.at(path.dropLast(2)) as JSONObject).getJSONObject("types").keys().asSequence().toList()
                val choices = types.filter { type -> (0 until array.length()).none { array.optString(it) == type } }
                AlertDialog.Builder(activity).setTitle("添加推送场景")
                    .setItems(choices.map(ParameterLabels::name).toTypedArray()) { _, index -> array.put(choices[index]); refresh(false) }.show()
            }
            "quietHours" -> { array.put(JSONObject().put("start", "22:00").put("end", "08:00")); refresh(false) }
            "rollingWindows" -> { array.put(JSONObject().put("windowMinutes", 60).put("maxCount", 2)); refresh(false) }
            else -> Toast.makeText(activity, "此扩展列表请通过高级 JSON 编辑", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prompts for a new group id and adds it under node with dailyLimit 3 and minPushGapMinutes 0.
     */
    private fun newGroup(node: JSONObject) {
        val input = EditText(activity).apply { hint = "例如 rewards"; isSingleLine = true; setPadding(dp(20), dp(16), dp(20), dp(16)); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS }
        val popup = AlertDialog.Builder(activity).setTitle("新建共享频控组").setView(input)
            .setNegativeButton("取消", null).setPositiveButton("添加到草稿", null).create()
        inputDialog = popup
        popup.setOnShowListener { popup.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val id = input.text.toString().trim()
            when {
                // After trimming, the id must be 1 to 40 characters, start with a lowercase
                // letter, and contain only lowercase letters, digits and underscores.
                !id.matches(Regex("[a-z][a-z0-9_]{0,39}")) -> input.error = "用小写字母开头，可包含数字和下划线"
                node.has(id) -> input.error = "此分组已存在"
                else -> { node.put(id, JSONObject().put("dailyLimit", 3).put("minPushGapMinutes", 0)); popup.dismiss(); refresh(false) }
            }
        } }
        popup.show()
    }

    /**
     * Returns known fields with default values that the current level lacks. The level is
     * recognized by key and path: the global root or an audience object, a timer, a group under
     * groupFrequencies, a policy type under types, or a content copy leaf.
     */
    private fun additions(node: Any?): Map<String, Any> {
        if (node !is JSONObject) return emptyMap()
        val frequency = linkedMapOf<String, Any>("dailyLimit" to -1, "minPushGapMinutes" to 0, "rollingWindows" to JSONArray())
        val existing = buildMap<String, Any> {
            // The global root qualifies only when it has no natural key; otherwise only the
            // audience objects themselves do. && binds tighter than || here.
            if (key == "push_global_config" && (path.isEmpty() && !node.has("natural") || path.size == 1 && path[0] in listOf("natural", "paid"))) {
                putAll(frequency)
                put("enabled", true); put("firstInstallDelayMinutes", 0); put("quietHours", JSONArray())
                // zoneId defaults to the device's current time zone id.
                put("zoneId", ZoneId.systemDefault().id); put("sameTypeDuplicateWindowMillis", 5_000); put("groupFrequencies", JSONObject())
                put("timer", JSONObject().put("enabled", false).put("serviceTimerIntervalMinutes", 15))
            } else if (path.lastOrNull() == "timer") { put("enabled", false); put("serviceTimerIntervalMinutes", 15) }
            else if (path.size >= 2 && path[path.lastIndex - 1] == "groupFrequencies") putAll(frequency)
            else if (key == "push_policy_config" && path.size >= 2 && path[path.lastIndex - 1] == "types") {
                putAll(frequency)
                put("enabled", true); put("frequencyGroupIds", JSONArray()); put("destination", "home"); put("rules", JSONObject())
            } else if (key == "push_content_config" && (node.has("title") || node.has("body"))) {
                put("title", ""); put("body", ""); put("compactText", ""); put("cta", "查看"); put("compactCta", "查看")
            }
        }
        // Only fields the node lacks are returned. For example, a group that has dailyLimit gets
        // minPushGapMinutes and rollingWindows offered.
        return existing.filterKeys { !node.has(it) }
    }

    /**
     * Validates the draft and persists it as this key's local override.
     */
    private fun save() {
        if (applying) return
        // Both texts are reparsed so that formatting alone does not count as a change. Any
        // difference means the source changed while editing, and saving is refused to avoid
        // overwriting it.
        val current = JSONObject(app.config.effective().getValue(key)).toString()
        if (current != JSONObject(base).toString()) {
            AlertDialog.Builder(activity).setTitle("生效配置已更新").setMessage("编辑期间来源发生了变化。请先通过 JSON 复制草稿，再关闭重开，避免覆盖刚拉取的新配置。")
                .setPositiveButton("继续查看草稿", null).show()
            return
        }
        applying = true
        try {
            // Replaces this key in the overrides with the draft, indented by 2. If applyConfig
            // throws, the copy selection below is not stored and the sheet stays open.
            app.applyConfig(app.config.overrides + (key to draft.root.toString(2)))
            // Stores the copy selection only after the config has been applied.
            selectedCopyPath()?.let { app.setCopySelection(it[1], it[3], it[4]) }
            dialog.dismiss(); onApplied()
            Toast.makeText(activity, "已保存到本机，下次启动继续生效", Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            AlertDialog.Builder(activity).setTitle("暂未保存，草稿已保留")
                .setMessage(error.message).setPositiveButton("继续编辑", null).show()
        } finally { applying = false }
    }

    /**
     * Opens a JSON view of the subtree at scopePath. The subtree is reparsed into a separate
     * object, so the tree view never touches the draft until "update draft" succeeds.
     */
    private fun raw() {
        val target = if (missingScopedCopy()) JSONObject()
        else JSONObject((draft.at(scopePath) as JSONObject).toString())
        val source = EditText(activity).apply { setText(target.toString(2)); textSize = 12f; typeface = Typeface.MONOSPACE
            gravity = Gravity.TOP; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setPadding(dp(16), dp(12), dp(16), dp(12)); minLines = 8; maxLines = 14
            contentDescription = "JSON 源码"; visibility = View.GONE
        }
        val tree = JsonTreeView(activity, target)
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), 0) }
        // The toggle starts with an empty click action and gets its real listener only in edit
        // mode; read-only mode never adds it to the layout.
        val toggle = action("编辑源码", false) { }; val treePanel = LinearLayout(activity).apply {
            addView(action("全部展开", false) { tree.expandAll() }, LinearLayout.LayoutParams(0, dp(44), 1f))
            addView(action("全部折叠", false) { tree.collapseAll() }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(8) })
        }
        // The tree and the source panel use the smaller of 360 dp and 42% of the screen height.
        val viewport = minOf(dp(360), (activity.resources.displayMetrics.heightPixels * 0.42f).toInt())
        body.addView(treePanel); body.addView(tree, LinearLayout.LayoutParams(MATCH_PARENT, viewport).apply { topMargin = dp(10) })
        body.addView(source, LinearLayout.LayoutParams(MATCH_PARENT, viewport).apply { topMargin = dp(10) })
        if (!readOnly) {
            toggle.setOnClickListener {
                // Switching from source to tree parses the text first. On failure, the source
                // stays visible with the parse error.
                if (source.visibility == View.VISIBLE) {
                    try {
                        tree.setDocument(JSONObject(source.text.toString())); source.clearFocus()
                        activity.getSystemService(InputMethodManager::class.java)
                            .hideSoftInputFromWindow(source.windowToken, 0)
                        source.visibility = View.GONE; tree.visibility = View.VISIBLE; treePanel.visibility = View.VISIBLE; toggle.text = "编辑源码"
                    } catch (error: Exception) { source.error = "JSON 格式错误：${error.message}" }
                } else { tree.visibility = View.GONE; treePanel.visibility = View.GONE; source.visibility = View.VISIBLE; toggle.text = "结构视图"; source.requestFocus() }
            }
            body.addView(toggle, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { topMargin = dp(8) })
        }
        val popup = AlertDialog.Builder(activity).setTitle(
            if (readOnly) "格式化 JSON · 只读" else if (scopePath.isEmpty()) "高级 JSON · 当前文档" else "高级 JSON · 当前配置"
        ).setView(body).setNegativeButton("返回", null).setNeutralButton("复制", null).apply {
            if (!readOnly) setPositiveButton("更新草稿", null)
        }.create()
        // The neutral and positive listeners are set after show, so copying or a bad parse does
        // not close the popup.
        inputDialog = popup
        popup.setOnShowListener {
            popup.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                activity.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText(key, source.text))
                Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show()
            }
            // Parses the source text and replaces the subtree at scopePath, or the whole root when
            // there is no scope.
            if (!readOnly) popup.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            try {
                val node = JSONObject(source.text.toString())
                // The keys are collected into a list before removal so the root is not modified
                // while being iterated. Filling the same root object in place keeps draft.root the
                // same instance.
                if (scopePath.isEmpty()) { draft.root.keys().asSequence().toList().forEach(draft.root::remove); node.keys().forEach { draft.root.put(it, node.get(it)) } }
                else draft.set(scopePath, node)
                path.clear(); path.addAll(scopePath)
                // A type-scoped content editor returns to the resolved copy leaf rather than the
                // bare scope.
                if (key == "push_content_config" && scopedType != null) {
                    path.clear(); path.addAll(copyPath(scopedType, app.selection(scopedType).variant, app.selection(scopedType).localeTag))
                }
                query = ""; search.setText(""); popup.dismiss(); refresh(false)
            } catch (error: Exception) { source.error = "JSON 格式错误：${error.message}" }
        } }
        popup.show()
    }
}
