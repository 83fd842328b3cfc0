package com.galridex.reader.models

/** The answers a user gives to poll [id], sent at [currentEpoch] (ms). */
data class PollAnswer(
    val id: String?,
    val currentEpoch: Long,
    val pollAnswers: List<String>?
)
