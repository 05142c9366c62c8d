/*
 * Draws a frosted bottom bar. On API 31 and later, refresh draws the source view into a half-size
 * bitmap, shifted so the part behind the bar lines up. A blurred ImageView then stretches that
 * bitmap to fill the bar. A translucent surface always sits on top to keep text readable, and on
 * older versions it is the only layer. Refresh calls are coalesced through scheduled, the bitmap
 * is reused while its size matches, and it is released on detach.
 */
package com.android.common.push.demo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * 底栏的磨砂玻璃：采集一份 [source] 的内容，在 Android 12 起用原生模糊效果处理后贴进自身。
 */
class FrostedBar(
    context: Context,
    private val source: View,
) : FrameLayout(context) {

    private val image = ImageView(context)
    private var scheduled = false
    // 复用两个数组，避免每次刷新都分配
    private val sourceLocation = IntArray(2)
    private val ownLocation = IntArray(2)
    // 采样位图按自身半尺寸按需重建，不每次刷新都新建
    private var capture: Bitmap? = null

    init {
        background = DemoUi.surface(context, 0xE8FFFFFF.toInt(), radius = 22)
        clipToOutline = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 内容以半尺寸采样后再模糊，拉伸铺满自身
            image.scaleType = ImageView.ScaleType.FIT_XY
            image.setRenderEffect(RenderEffect.createBlurEffect(18f, 18f, Shader.TileMode.CLAMP))
            addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // 半透明面：保证底栏可读，也是旧系统的全部兜底
        addView(
            View(context).apply { background = DemoUi.surface(context, 0xE8FFFFFF.toInt(), radius = 22) },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // 3 dp converted to pixels.
        elevation = 3f * context.resources.displayMetrics.density
    }

    /** 请求刷新磨砂内容；32ms 内的多次请求合并成一次捕获。 */
    fun refresh() {
        // Requests are ignored while one is already pending, so a burst within the 32 ms window
        // produces a single capture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || scheduled || !isAttachedToWindow) return
        scheduled = true
        postDelayed({
            scheduled = false
            // Checked again because the view can detach or be laid out at zero size during the
            // delay.
            if (!isAttachedToWindow || width == 0 || height == 0) return@postDelayed
            // For example, a 360×64 bar samples at 180×32. A dimension of 1 becomes 0 after
            // division and is raised back to 1.
            val w = (width / 2).coerceAtLeast(1)
            val h = (height / 2).coerceAtLeast(1)
            // A new bitmap is created only when the half size has changed, and it replaces
            // capture.
            val bitmap = capture?.takeIf { it.width == w && it.height == h }
                ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { capture = it }
            bitmap.eraseColor(0xFFF1F4F7.toInt()) // 边缘越界时的兜底底色
            source.getLocationInWindow(sourceLocation)
            getLocationInWindow(ownLocation)
            val canvas = Canvas(bitmap)
            // Scaling comes before translating, so the offset is given in full-size pixels and
            // then halved. For example, a source at y 0 and a bar at y 700 put source row 700 at
            // the top of the bitmap.
            canvas.scale(0.5f, 0.5f)
            canvas.translate(
                (sourceLocation[0] - ownLocation[0]).toFloat(),
                (sourceLocation[1] - ownLocation[1]).toFloat(),
            )
            // The whole source is drawn; whatever falls outside the bitmap is clipped, and
            // uncovered areas keep the erase colour.
            source.draw(canvas)
            image.setImageBitmap(bitmap)
            image.invalidate()
        }, 32)
    }

    override fun onDetachedFromWindow() {
        // 离开窗口时释放采样位图
        image.setImageDrawable(null)
        // The ImageView no longer holds the bitmap, so it can be collected; the next refresh
        // creates a new one.
        capture = null
        super.onDetachedFromWindow()
    }
}
