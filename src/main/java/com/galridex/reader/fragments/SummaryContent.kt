package com.galridex.reader.fragments

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.chat.QuizSummaryScreen
import com.galridex.reader.models.QuizSummaryModel

/** What the section-wise quiz summary shows: the sections' summaries and the quiz's name. */
data class SummaryViewState(val summaries: List<*>, val headerName: String)

/**
 * The section-wise quiz summary screen: [onFinish] runs when the user confirms submitting; going
 * back goes through the screen's back dispatcher, as the system back does.
 */
class SummaryContent(val onFinish: () -> Unit, val viewState: SummaryViewState) {
    @Composable
    operator fun invoke() {
        val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        QuizSummaryScreen(
            title = viewState.headerName,
            modifier = Modifier,
            quizSummaryData = viewState.summaries.filterIsInstance<QuizSummaryModel>(),
            onBackPress = { dispatcher?.onBackPressed() },
            onSubmitQuiz = onFinish
        )
    }
}
