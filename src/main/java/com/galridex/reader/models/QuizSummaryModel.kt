package com.galridex.reader.models

/** A group of the quiz summary screen: its title and its label/value cells. */
data class QuizSummaryModel(
    val listOfSections: List<QuizSummaryModelValue>,
    val title: String,
    val isAttempted: Boolean,
    val isCurrent: Boolean = false
)

/** One cell of a summary group: a label ([sectionName]) and its value. */
data class QuizSummaryModelValue(val sectionName: String, val sectionValue: String)
