package com.galridex.reader.models

/** A leaderboard pushed to a live class ([event] says which), best first. */
data class LeaderBoardDetail(
    val event: String = "",
    val hasMore: Boolean? = null,
    val leaderBoardUsers: List<UserSession>? = null
)
