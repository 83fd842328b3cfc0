/*
 * Converts PollData to PollAnswerStats, dropping the timing, option-count and leaderboard fields.
 */
package com.galridex.reader.models

fun PollData.toPollAnswerStats(): PollAnswerStats {
    // Null lists, map, isAnswerCorrect and pollNumber become empty or 0, while id and event pass
    // through unchanged.
    return PollAnswerStats(
        correctAnswers = this.correctAnswers ?: emptyList(),
        answerAttempts = this.answerAttempts ?: emptyMap(),
        pollAnswers = this.pollAnswers ?: emptyList(),
        totalAttempts = this.totalAttempts,
        id = this.id,
        isAnswerCorrect = this.isAnswerCorrect ?: 0,
        pollNumber = this.pollNumber ?: 0,
        event = this.event
    )
}
