package com.android.common.push.demo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A glyph for an avatar without a drawable: one plain solid shape per [kind], in [color]. */
internal class DemoIcon(context: Context, private val kind: String, color: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        when (kind) {
            "config" -> canvas.drawRect(w * .15f, h * .15f, w * .85f, h * .85f, paint)
            "send" -> canvas.drawPath(Path().apply { moveTo(w * .15f, h * .1f); lineTo(w * .9f, h * .5f); lineTo(w * .15f, h * .9f); close() }, paint)
            "resident" -> canvas.drawRoundRect(w * .1f, h * .3f, w * .9f, h * .7f, h * .2f, h * .2f, paint)
            "events" -> canvas.drawPath(Path().apply { moveTo(w * .5f, h * .05f); lineTo(w * .95f, h * .5f); lineTo(w * .5f, h * .95f); lineTo(w * .05f, h * .5f); close() }, paint)
            else -> canvas.drawCircle(w / 2, h / 2, minOf(w, h) * .4f, paint)
        }
    }
}
