package formatting

import java.util.Locale

object ByteCountFormatter {

    /** A byte count in the largest unit (of 1024) that keeps it at 1 or more, e.g. "1.5 MB". */
    fun formatBytes(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        // Stops at TB, so larger counts are shown as a larger number of TB.
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        // Bytes stay whole, and larger units get one decimal with a point, so 1536 gives "1.5 KB".
        return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit])
    }

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")
}
