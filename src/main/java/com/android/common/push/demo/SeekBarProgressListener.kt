/*
 * Writes a SeekBar's progress into a shared Ref.IntRef and shows it as a percent in a TextView,
 * for user and code changes alike; the start and end of a touch are ignored.
 */
package com.android.common.push.demo

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SeekBarProgressListener(private val progress: Ref.IntRef, private val value: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, next: Int, fromUser: Boolean) { progress.element = next; value.text = "$next%" } // 记录进度并显示百分比
    override fun onStartTrackingTouch(bar: SeekBar?) = Unit
    override fun onStopTrackingTouch(bar: SeekBar?) = Unit
}
