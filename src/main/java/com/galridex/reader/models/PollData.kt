/*
 * Poll record whose list fields default to empty lists and other optional fields to null;
 * toPollAnswerStats copies only part of it.
 */
package com.galridex.reader.models

/**
 * Here pollNumber and isAnswerCorrect may be null; the mapping turns null into 0.
 */
data class PollData(
    val id: String? = null,
    val event: String? = null,
    val correctAnswers: List<String>? = emptyList(),
    val pollAnswers: List<String>? = emptyList(),
    val answerAttempts: Map<String, Int?>? = null,
    val totalAttempts: Int = 0,
    val pollOptions: Int? = null,
    val pollNumber: Int? = null,
    val isAnswerCorrect: Int? = null,
    val includeInLeaderBoard: Boolean? = null,
    val creationEpoch: Long? = null,
    val timeSeconds: Int? = null,
    val currentEpoch: Long? = null,
    val pollEndEpoch: Long? = null
)
