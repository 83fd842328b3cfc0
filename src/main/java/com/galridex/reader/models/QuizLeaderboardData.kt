/*
 * Gson fills this mutable leaderboard row; rank and marksObtained fall back to zero when absent,
 * while every other field stays null.
 */
package com.galridex.reader.models

/** One row of a quiz leaderboard (or the report's You / Avg / Topper rows, told by [type]); times in seconds. */
class QuizLeaderboardData {
    var type: String? = null
    var userId: String? = null
    var rank: Int = 0
    var fname: String? = null
    var marksObtained: Double = 0.0
    var percentile: Double? = null
    var totalTime: Long? = null
    var correctQuestions: Int? = null
    var incorrectQuestions: Int? = null
    var skippedQuestions: Int? = null
    var accuracy: Double? = null
}
