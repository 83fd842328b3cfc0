package com.galridex.reader.models

/** The server's status answer to a poll answer; [data] carries the poll's stats. */
data class PollAnswerResponse(val data: PollData? = null)
