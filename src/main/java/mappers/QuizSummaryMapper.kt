/*
 * Builds the quiz summary screen's model from one section's counts: a fixed, ordered list of
 * labelled text cells, then the section's name, attempted flag and current flag.
 */
package mappers

import com.galridex.reader.models.QuizSummaryDataModel
import com.galridex.reader.models.QuizSummaryModel
import com.galridex.reader.models.QuizSummaryModelValue

/** A section's counts as the quiz summary screen shows them: one labelled cell per count. */
object QuizSummaryMapper {
    /**
     * Each count becomes its decimal text; the section name appears both as the first cell's value
     * and as the model's own argument.
     */
    fun map(data: QuizSummaryDataModel): QuizSummaryModel = QuizSummaryModel(
        listOf(
            QuizSummaryModelValue("Section name", data.sectionName),
            QuizSummaryModelValue("No. of Questions", data.numberOfQuestions.toString()),
            QuizSummaryModelValue("Answered", data.answeredQuestions.toString()),
            QuizSummaryModelValue("Not answered", data.unAnsweredQuestions.toString()),
            QuizSummaryModelValue("Marked for review", data.markedForReview.toString()),
            QuizSummaryModelValue("Answered & Marked for review (will be evaluated)", data.answeredAndMarkedForReview.toString()),
            QuizSummaryModelValue("Not visited", data.notVisited.toString()),
        ),
        data.sectionName,
        data.isAttempted,
        data.isCurrent
    )
}
