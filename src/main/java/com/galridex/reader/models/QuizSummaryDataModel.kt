package com.galridex.reader.models

/**
 * The counts of one section (or, with an empty [sectionName], of the whole quiz) in the quiz player:
 * its questions, answered, not answered, marked for review, answered and marked, and not visited.
 */
data class QuizSummaryDataModel(
    var sectionName: String = "",
    var numberOfQuestions: Int = 0,
    var answeredQuestions: Int = 0,
    var unAnsweredQuestions: Int = 0,
    var markedForReview: Int = 0,
    var answeredAndMarkedForReview: Int = 0,
    var notVisited: Int = 0,
    var isAttempted: Boolean = false,
    var isCurrent: Boolean = false
)
