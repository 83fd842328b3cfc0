package com.galridex.reader.models

/** One option a learner can pick in a live poll; [selected] flips with each tap. */
data class PollAnswerOption(
    val option: String,
    var selected: Boolean? = false
)
