package com.galridex.reader.utility

import com.galridex.reader.entities.CourseTocItem
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// Shared utilities for course TOC handling.

/**
 * Parses an ISO 8601 date string into Unix milliseconds.
 * Returns 0L when the string is null or empty.
 * Throws on malformed input.
 */
fun parseIsoToEpochMillis(dateString: String?): Long {
    // Returns 0 for null or empty input, so such items sort before every dated one.
    if (dateString.isNullOrEmpty()) return 0L
    return ZonedDateTime.parse(dateString, DateTimeFormatter.ISO_ZONED_DATE_TIME)
        .toInstant()
        .toEpochMilli()
}

/**
 * Sorts a TOC item list with live items first, then ascending by start time.
 */
fun sortTocItems(tocItemList: MutableList<CourseTocItem>): List<CourseTocItem> {
    // Live items come first; within each group, earlier start times sort ahead. The sort is stable
    // and returns a new list, leaving the input unchanged.
    return tocItemList.sortedWith(
        compareByDescending<CourseTocItem> { it.isLive }
            .thenBy { it.startTime }
    )
}
