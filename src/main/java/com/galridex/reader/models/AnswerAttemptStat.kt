package com.galridex.reader.models

/** One row of a live poll's results: the option (A-F, True or False) and its share of the attempts in percent. */
data class AnswerAttemptStat(
    val option: String,
    val attemptPercentage: Int
)
