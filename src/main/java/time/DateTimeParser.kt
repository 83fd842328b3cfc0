/*
 * Converts the community API's UTC timestamps to and from epoch milliseconds and formats an age as
 * a short relative label.
 */
package time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The community API's timestamps: ISO-8601 in UTC with milliseconds ("2024-05-01T10:15:30.000Z"). */
object DateTimeParser {
    /**
     * A fresh formatter is made per call, since SimpleDateFormat is not thread-safe.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** Epoch millis of [value], or null when it doesn't parse. */
    fun parse(value: String): Long? = try {
        format().parse(value)?.time
    } catch (e: Exception) {
        null
    }

    /** Now, as the API writes it. */
    fun now(): String = format().format(System.currentTimeMillis())
}

/** "just now", "5m ago", "3h ago", "2d ago". */
object TimeAgo {
    fun format(millis: Long): String {
        // Minutes are floored, and a future time counts as just now. For example, 150 minutes
        // gives 2h ago and 1500 gives 1d ago.
        val minutes = (System.currentTimeMillis() - millis) / 60_000
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "${minutes}m ago"
            minutes < 24 * 60 -> "${minutes / 60}h ago"
            else -> "${minutes / (24 * 60)}d ago"
        }
    }
}
