package com.galridex.reader.models

/** A poll pushed to a live class: its kind, options, whether it is still open and when answering ends ([endEpoch], ms). */
data class PollDetail(
    val id: String? = null,
    val type: String? = null,
    val pollOptions: Int = 0,
    val pollNumber: Int? = null,
    val includeInLeaderBoard: Boolean? = null,
    var endEpoch: Long = 0,
    val active: Boolean = false
)
