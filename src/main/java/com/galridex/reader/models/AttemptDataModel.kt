package com.galridex.reader.models

/** An attempt of a quiz as the report's attempt list shows it ("Attempt 1" is the oldest). */
data class AttemptDataModel(val attemptId: String, val attemptName: String)
