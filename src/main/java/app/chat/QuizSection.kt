/*
 * Renders a titled block that lays out quiz summary entries as a two-column grid of cards, each
 * drawn by renderSection from an entry's sectionName and sectionValue. The title is always drawn,
 * while the grid appears only when isMigration is true, which is its default.
 */
package app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R
import com.galridex.reader.models.QuizSummaryModelValue

@Composable
fun QuizSection(
    modifier: Modifier,
    titleName: String,
    isMigration: Boolean = true,
    quizSectionDataValue: List<QuizSummaryModelValue>
) {
    Column(
        modifier = modifier.fillMaxWidth().wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = titleName,
            style = TextStyle(
                color = Color(0xFF1D1B1E),
                fontSize = 14.sp,
                fontWeight = FontWeight(700),
                fontFamily = FontFamily(
                    Font(R.font.manrope_regular)
                ),
                textAlign = TextAlign.Start
            )
        )
        Spacer(modifier = Modifier.height(12.dp))
        // When isMigration is false, only the title and the 12 dp gap below it are drawn.
        if(isMigration) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // chunked(2) groups the entries in order into rows of two, so five entries give
                // rows of 2, 2 and 1, and an empty list gives no rows at all.
                quizSectionDataValue.chunked(2).forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { item ->
                            renderSection(
                                modifier = Modifier.weight(1f), // Ensure both cards have the same width
                                sectionName = item.sectionName,
                                sectionValue = item.sectionValue
                            )
                        }
                        // If only one item in a row, add an empty spacer
                        repeat(2 - row.size) {
                            // 2 - row.size is 0 for a full row and 1 for the last row of an
                            // odd-sized list, so a lone card still takes half the width instead of
                            // stretching across.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }

    }
}
