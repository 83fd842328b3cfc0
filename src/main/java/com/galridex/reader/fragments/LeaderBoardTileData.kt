/*
 * Holds what one leaderboard tile shows; userIcon may be null.
 */
package com.galridex.reader.fragments

data class LeaderBoardTileData(
    val userName: String,
    val userIcon: String?,
    val rank: Int,
    val durationOfTest: String
)
