package com.galridex.reader.models

/** A page of a quiz's leaderboard (assessments/{id}/org/reports): its rows, best first, and how many rows it has in all. */
data class QuizLeaderboardResponse(val data: List<QuizLeaderboardData>? = null, val total: Int? = null)
