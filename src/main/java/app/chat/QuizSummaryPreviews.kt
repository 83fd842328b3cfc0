/*
 * Holds two composable lambdas that forward to DividerItemLambda.renderDivider and
 * QuizSummaryPreviewLambda.renderPreview, passing the item scope through for the divider.
 */
package app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object QuizSummaryPreviews {
    val sectionItemContent: @Composable LazyItemScope.() -> Unit = {
        DividerItemLambda.renderDivider(this)
    }
    val quizSummaryContent: @Composable () -> Unit = {
        QuizSummaryPreviewLambda.renderPreview()
    }
}
