package com.galridex.reader.models

/** A poll pushed to a live class: its kind, options and when answering ends ([endEpoch], ms). */
data class PollDetail(
    val id: String? = null,
    val type: String? = null,
    val pollOptions: Int? = null,
    val pollNumber: Int? = null,
    val includeInLeaderBoard: Boolean? = null,
    var endEpoch: Long = 0
)
