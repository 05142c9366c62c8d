/*
 * Parses the two HH:mm bounds into minutes past midnight when constructed, failing with
 * IllegalArgumentException on bad input, and then tests whether a minute of the day falls in the
 * window, wrapping past midnight when end precedes start.
 */
package com.android.common.push

data class QuietHours(
    val start: String,
    val end: String,
) {
    private val startMinute = parseClock(start)
    private val endMinute = parseClock(end)

    internal operator fun contains(minute: Int): Boolean =
        when {
            // Equal bounds give an empty window, not a full day.
            startMinute == endMinute -> false
            // End is exclusive, so "09:00"–"17:00" (540–1020) excludes 1020.
            startMinute < endMinute -> minute in startMinute until endMinute
            // Range wraps past midnight
            else -> minute >= startMinute || minute < endMinute
        }

    private companion object {
        val clockFormat = Regex("[0-9]{2}:[0-9]{2}")

        fun parseClock(value: String): Int {
            require(clockFormat.matches(value)) { "Quiet hours must use HH:mm format: '$value'" }
            val hour = value.substring(0, 2).toInt()
            val minute = value.substring(3, 5).toInt()
            require(hour in 0..23 && minute in 0..59) { "Invalid quiet hour: '$value'" }
            // For example, "22:30" becomes 22 * 60 + 30 = 1350.
            return hour * 60 + minute
        }
    }
}
