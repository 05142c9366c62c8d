/*
 * Paints a full-size backdrop: a solid fill with three soft radial glows placed at fractions of
 * the view's width and height, so they scale with the layout. Setting offset moves the first two
 * glows vertically in opposite directions and triggers a redraw.
 */
package com.android.common.push.demo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

internal class AuraBackdrop(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var offset = 0f
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // Drawn first, so the glows blend over it.
        canvas.drawColor(0xfff1f4f7.toInt())
        drawGlow(canvas, width * .05f, height * .14f - offset, width * .86f, 0x1862b5f0)
        drawGlow(canvas, width * .98f, height * .32f + offset, width * .66f, 0x0c98d1f5)
        drawGlow(canvas, width * .40f, height * .97f, width * .80f, 0x107ebfe8)
        // Removes the last gradient so the shared paint does not keep it between frames.
        paint.shader = null
    }

    private fun drawGlow(canvas: Canvas, x: Float, y: Float, radius: Float, color: Int) {
        // Each glow fades from its color at the center to fully transparent at the radius, and a
        // new gradient is allocated on every draw.
        paint.shader = RadialGradient(x, y, radius, color, 0, Shader.TileMode.CLAMP)
        canvas.drawCircle(x, y, radius, paint)
    }
}
