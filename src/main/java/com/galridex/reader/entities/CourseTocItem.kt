package com.galridex.reader.entities

/** An item of a course's contents, as the contents list orders it: live items first, then by start time. */
data class CourseTocItem(val isLive: Boolean = false, val startTime: Long = 0L)
