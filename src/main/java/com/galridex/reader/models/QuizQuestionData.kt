package com.galridex.reader.models

/**
 * One question of a quiz report: where it stands in the quiz and, for an attempt, its result
 * ("correct", "incorrect" or none), the time spent on it and the averages of all attempts
 * (seconds, percent). The *Str fields hold those times formatted for the question page.
 */
data class QuizQuestionData(
    val id: String,
    val section: String? = null,
    val sequence: Int = 0,
    val difficulty: String? = null,
    val questionTime: Long? = null,
    val result: String? = null,
    val attemptPercent: Double? = null,
    val correctPercent: Double? = null,
    val averageTime: Long? = null,
    val qNumber: Int? = null,
    var questionTimeStr: String? = null,
    var averageTimeStr: String? = null
)
