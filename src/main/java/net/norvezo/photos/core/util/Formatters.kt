/*
 * Turns byte counts, item counts and millisecond durations into display strings. The numeric
 * formats use Locale.ROOT, so the decimal point and digits do not follow the device's language.
 */
package net.norvezo.photos.core.util

import android.content.Context
import java.util.Locale
import net.norvezo.photos.R

object Formatters {
    private val units = arrayOf("KB", "MB", "GB", "TB")

    /** Binary steps of 1024, one decimal: 1536 gives "1.5 KB". */
    fun bytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        // TB is the largest unit: 2^50 bytes passes through MB and GB, stops at unit 3 and prints
        // "1024.0 TB".
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }

    fun itemCount(context: Context, count: Int): String = context.getString(R.string.item_count, count)

    /** m:ss, or h:mm:ss from one hour on. */
    fun duration(ms: Long): String {
        // Milliseconds are cut down to whole seconds: 3_725_999 ms is 3725 s, which gives h = 1, m
        // = 2, s = 5 and "1:02:05".
        val total = ms / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }
}
