package com.galridex.reader.models

/** One user's line on a leaderboard: correct answers, attempts and time taken (seconds). */
data class UserSession(
    val name: String? = null,
    val imageUrl: String? = null,
    val totalCorrectAnswers: Int? = null,
    val totalAttempts: Int? = null,
    val averageTimeTaken: Double = 0.0,
    val timeTaken: Double? = null
)
