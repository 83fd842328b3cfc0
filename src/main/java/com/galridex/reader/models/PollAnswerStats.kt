/*
 * Immutable snapshot of a poll's answers and attempt counts, produced from PollData by
 * toPollAnswerStats.
 */
package com.galridex.reader.models

data class PollAnswerStats(
    val correctAnswers: List<String>? = null,
    val answerAttempts: Map<String, Int?>? = null,
    val pollAnswers: List<String>? = null,
    val totalAttempts: Int = 0,
    val id: String? = null,
    val isAnswerCorrect: Int? = 0,
    val pollNumber: Int = 0,
    val event: String? = null
)
