package com.galridex.reader.models

/** The answer of ApiInterface's call for it; no field of it is read by the screens built yet. */
class QuizLeaderboardResponse
