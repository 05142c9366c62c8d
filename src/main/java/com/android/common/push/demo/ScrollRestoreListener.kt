/*
 * Scrolls a ScrollView back to a saved vertical offset once, just before the next draw, and
 * returns true so that frame is still drawn.
 */
package com.android.common.push.demo

import android.view.ViewTreeObserver
import android.widget.ScrollView

class ScrollRestoreListener(private val scroll: ScrollView, private val savedScroll: Int) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        scroll.viewTreeObserver.removeOnPreDrawListener(this) // 只恢复一次，随即移除监听
        scroll.scrollTo(0, savedScroll) // 在绘制前恢复保存的滚动位置
        return true
    }
}
