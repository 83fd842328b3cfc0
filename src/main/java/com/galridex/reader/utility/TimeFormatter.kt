/*
 * Turns epoch milliseconds into display text: a start–end range in the device time zone, a compact
 * h/m/s duration, and a live, ended or countdown label that compares an event window with the
 * current clock.
 */
package com.galridex.reader.utility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** Times and time ranges as the app shows them. */
object TimeFormatter {

/**
 * A new SimpleDateFormat is made per call, and English month names are used whatever the device
 * language.
 */
@JvmStatic
fun formatTimeRange(startMillis: Long, endMillis: Long): String {
    // Format: "Apr 15, 9:00 PM - Apr 15, 10:00 PM"
    val sdf = SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH)
    sdf.timeZone = TimeZone.getDefault() // device's default time zone

    val startDate = Date(startMillis)
    val endDate = Date(endMillis)

    return "${sdf.format(startDate)} - ${sdf.format(endDate)}"
}

@JvmStatic
fun formatDuration(durationMillis: Long?): String {
    if (durationMillis == null)
        return "0s"
    val hours = TimeUnit.MILLISECONDS.toHours(durationMillis)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis) % 60

    val formatted = StringBuilder()

    if (hours > 0) {
        formatted.append("${hours}h ")
    }
    if (minutes > 0 || hours > 0) {
        formatted.append("${minutes}m ")
    }
    formatted.append("${seconds}s")

    return formatted.toString().trim()
}

/**
 * The checks run in order, so an event whose start and end both equal the current time reads
 * "Live". A start 3661000 ms away gives "Starting in 01:01:01", and a start exactly 24 hours away
 * still counts down.
 */
@JvmStatic
fun getEventStatus(startTime: Long, endTime: Long): String {
    val currentTime = System.currentTimeMillis()
    val timeUntilStart = startTime - currentTime

    return when {
        currentTime in startTime..endTime -> {
            "Live"
        }
        currentTime > endTime -> {
            "Ended"
        }
        timeUntilStart in 1..TimeUnit.HOURS.toMillis(24) -> {
            // Calculate hours, minutes, seconds
            val hours = TimeUnit.MILLISECONDS.toHours(timeUntilStart)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(timeUntilStart) % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(timeUntilStart) % 60

            // Format as hh:mm:ss
            String.format("Starting in %02d:%02d:%02d", hours, minutes, seconds)
        }
        else -> {
            "Not started"
        }
    }
}
}
