/*
 * Builds sample quiz summary data and renders QuizSummaryScreen with it, using callbacks that do
 * nothing, so the screen can be shown without real quiz state.
 */
package app.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galridex.reader.models.QuizSummaryModel
import com.galridex.reader.models.QuizSummaryModelValue

internal object QuizSummaryPreviewLambda {
    @Composable
    fun renderPreview() {
        val modifier: Modifier = Modifier
        // The three value lists are identical, so any difference between the first three sections
        // comes only from the other constructor arguments.
        val values1: List<QuizSummaryModelValue> = listOf(
            QuizSummaryModelValue("Section name", "DLR"),
            QuizSummaryModelValue("No. of Questions", "12"),
            QuizSummaryModelValue("Answered", "4"),
            QuizSummaryModelValue("Not answered", "1"),
            QuizSummaryModelValue("Marked for review", "0"),
            QuizSummaryModelValue("Answered & Marked for review (will be evaluated)", "2"),
            QuizSummaryModelValue("Not visited", "8"),
        )
        // data1 passes a fourth argument, true; data2 and data3 pass only three, so
        // QuizSummaryModel's own default or overload supplies the fourth for them.
        val data1: QuizSummaryModel = QuizSummaryModel(values1, "DLR", true, true)
        val values2: List<QuizSummaryModelValue> = listOf(
            QuizSummaryModelValue("Section name", "DLR"),
            QuizSummaryModelValue("No. of Questions", "12"),
            QuizSummaryModelValue("Answered", "4"),
            QuizSummaryModelValue("Not answered", "1"),
            QuizSummaryModelValue("Marked for review", "0"),
            QuizSummaryModelValue("Answered & Marked for review (will be evaluated)", "2"),
            QuizSummaryModelValue("Not visited", "8"),
        )
        val data2: QuizSummaryModel = QuizSummaryModel(values2, "DLR", true)
        val values3: List<QuizSummaryModelValue> = listOf(
            QuizSummaryModelValue("Section name", "DLR"),
            QuizSummaryModelValue("No. of Questions", "12"),
            QuizSummaryModelValue("Answered", "4"),
            QuizSummaryModelValue("Not answered", "1"),
            QuizSummaryModelValue("Marked for review", "0"),
            QuizSummaryModelValue("Answered & Marked for review (will be evaluated)", "2"),
            QuizSummaryModelValue("Not visited", "8"),
        )
        val data3: QuizSummaryModel = QuizSummaryModel(values3, "DLR", true)
        // The last entry has no values, the name HELLO and false in third position, which gives
        // the screen an empty section alongside the three filled ones.
        val data: QuizSummaryModel = QuizSummaryModel(emptyList(), "HELLO", false)
        // The four entries are passed in the order data1, data2, data3, data, and the back and
        // submit actions are empty lambdas.
        QuizSummaryScreen(
            modifier = modifier,
            quizSummaryData = listOf(
                data1,
                data2,
                data3,
                data,
            ),
            onBackPress = {},
            onSubmitQuiz = {},
        )
    }
}
