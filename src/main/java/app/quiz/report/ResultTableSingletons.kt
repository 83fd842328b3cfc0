/*
 * Holds one composable lambda that draws the fixed header row of the per-question result table, so
 * it can be passed directly as a lazy list item.
 */
package app.quiz.report

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Column header row of the per-question result table, used as a list item.
internal object ResultTableSingletons {
    val headerContent: @Composable LazyItemScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            // Each header has a fixed width, 660 dp in all across the seven columns. Rows meant to
            // line up under these headers need the same widths in the same order.
            PlainText("Question", 80.dp)
            PlainText("Difficulty", 100.dp)
            PlainText("Attempt %", 100.dp)
            PlainText("Correct %", 100.dp)
            PlainText("Your Time", 100.dp)
            PlainText("Avg Time", 90.dp)
            PlainText("Result", 90.dp)
        }
    }
}
