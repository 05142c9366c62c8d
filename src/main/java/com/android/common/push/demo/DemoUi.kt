/*
 * Holds the demo palette, the dp conversion, and view factories and animations. label is the base
 * view that button builds on. button adds a ripple over a surface background plus the press scale
 * effect. press and enter do nothing when the system has animations turned off. sheetWindow turns
 * a dialog window into a dimmed bottom sheet.
 */
package com.android.common.push.demo

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/** Small drawing and motion primitives shared by the demo surfaces. */
internal object DemoUi {
    val ink = Color.rgb(28, 43, 57)
    val muted = Color.rgb(119, 136, 153)
    val softError = Color.rgb(166, 83, 96)
    val accent = Color.rgb(45, 144, 226)
    val green = Color.rgb(44, 139, 110)
    val line = Color.rgb(230, 236, 241)
    val easing = PathInterpolator(0.2f, 0f, 0f, 1f)

    /**
     * The result is truncated toward zero. For example, 5 dp at density 1.5 gives 7 px, and 1 dp
     * at density 2.75 gives 2 px.
     */
    fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * The JvmName keeps this method from clashing with the extension above, since both would
     * otherwise compile to dp(Context, int).
     */
    @JvmName("dpOf")
    fun dp(context: Context, value: Int): Int = context.dp(value)

    fun surface(context: Context, color: Int = Color.WHITE, radius: Int = 18): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = context.dp(radius).toFloat()
            // Every surface gets a 1 dp translucent outline.
            setStroke(context.dp(1), 0x60DFE8EF)
        }

    fun label(
        context: Context,
        value: String,
        size: Int = 14,
        color: Int = ink,
        bold: Boolean = false,
    ) = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
        // bold picks the sans-serif-medium family; the style stays Typeface.NORMAL.
        typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        setLineSpacing(context.dp(2).toFloat(), 1f)
    }

    fun button(
        context: Context,
        title: String,
        primary: Boolean = true,
        click: () -> Unit,
    ) = label(context, title, 14, if (primary) Color.WHITE else accent, true).apply {
        gravity = Gravity.CENTER
        minHeight = context.dp(44)
        setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
        // With a null mask layer, the ripple is bounded by the rounded surface that serves as its
        // content.
        background = RippleDrawable(
            ColorStateList.valueOf(0x202D90E2),
            surface(context, if (primary) accent else 0xFFEDF5FC.toInt(), 12),
            null,
        )
        isClickable = true
        isFocusable = true
        setOnClickListener { click() }
        // press returns false from its listener, so the click listener still receives the tap.
        press(this)
    }

    /**
     * A round two-stop gradient badge with a white glyph: the given
     * [drawable] if present, otherwise a [DemoIcon] for [kind].
     */
    fun avatar(context: Context, kind: String, color: Int = accent, size: Int = 46, drawable: Int? = null) =
        FrameLayout(context).apply {
            // The second stop keeps the colour's RGB and swaps its alpha for 0xC0. The radius of
            // size/2 dp gives a circle only when the caller lays out the badge at size dp square.
            // For example, size 46 gives a 23 dp radius and a 23 dp glyph.
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(color, (color and 0x00FFFFFF) or 0xC0000000.toInt()),
            ).apply { cornerRadius = context.dp(size / 2).toFloat() }
            addView(
                if (drawable == null) DemoIcon(context, kind, Color.WHITE)
                else ImageView(context).apply {
                    setImageResource(drawable)
                    imageTintList = ColorStateList.valueOf(Color.WHITE)
                },
                FrameLayout.LayoutParams(
                    context.dp(size / 2),
                    context.dp(size / 2),
                    Gravity.CENTER,
                ),
            )
            // The badge is decorative, so it is hidden from accessibility services.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    fun press(view: View) {
        view.setOnTouchListener { target, event ->
            if (ValueAnimator.areAnimatorsEnabled()) when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> target.animate()
                    .scaleX(0.975f).scaleY(0.975f).setDuration(100).setInterpolator(easing).start()

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> target.animate()
                    .scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(easing).start()
            }
            false
        }
    }

    fun enter(view: View, delay: Long = 0L) {
        // When animations are off, the view keeps its current alpha and offset, so it shows up at
        // once.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        view.alpha = 0f
        view.translationY = view.context.dp(8).toFloat()
        view.animate().alpha(1f).translationY(0f)
            .setStartDelay(delay).setDuration(280).setInterpolator(easing).start()
    }

    /**
     * height is in pixels. On API 31 and later, the area behind the sheet is also blurred with a
     * radius of 28.
     */
    fun sheetWindow(dialog: Dialog, height: Int) {
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, height)
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.22f)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                attributes = attributes.apply { blurBehindRadius = 28 }
            }
        }
    }
}
