/*
 * Draws a full-width divider, 1 dp tall, with a fixed background color, for use inside a lazy list
 * item.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds no state; QuizSummaryPreviews.sectionItemContent calls renderDivider with its own item
 * scope.
 */
internal object DividerItemLambda {
    @Composable
    fun renderDivider(item: LazyItemScope) {
        Divider(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFF1EFFF)),
        )
    }
}
