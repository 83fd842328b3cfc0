package com.galridex.reader.models

/**
 * The answer to a course's watch-time update: the seconds watched so far and the course's
 * remaining validity (seconds), when the server sends them.
 */
class UpdateTimeResponse(
    val currentWatchTime: Long? = null,
    val timeRemaining: Long? = null
)
