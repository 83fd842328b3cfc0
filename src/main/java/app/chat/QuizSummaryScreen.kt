/*
 * Lays out a quiz summary screen: a back-arrow header, a scrolling list of quiz groups with status
 * labels, and a submit prompt fixed at the bottom. The prompt's primary button does not submit. It
 * sets a local flag that draws a confirmation sheet over the whole screen. Only that sheet's
 * Submit button reaches onSubmitQuiz. The prompt's secondary button calls onBackPress.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.models.QuizSummaryModel
import resources.FontRes as Fonts

@Composable
fun QuizSummaryScreen(
    title: String = "CAT Mock test 1",
    subtitle: String = "Quiz Summary",
    modifier: Modifier,
    quizSummaryData: List<QuizSummaryModel>,
    onBackPress: () -> Unit,
    onSubmitQuiz: () -> Unit
) {

    // The flag is remembered inside this composable, so it survives recomposition but starts false
    // whenever the screen enters composition again.
    val (isSheetOpen, setOverlayVisible) = remember { mutableStateOf(false) }

    // A Box is used so the sheet, declared after the Column, is drawn on top of it.
    Box(
        modifier = modifier
            .fillMaxSize()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            HeaderWithBackArrow(
                modifier = Modifier,
                headerName = title,
                onArrowClick = { onBackPress() }
            )
            // weight(1f) gives the list only the height left after the header, divider and prompt,
            // so those stay on screen and the list scrolls instead.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Header item
                item {
                    Text(
                        text = subtitle,
                        style = TextStyle(
                            fontFamily = FontFamily(Font(Fonts.manrope_medium)),
                            fontWeight = FontWeight(700),
                            fontSize = 18.sp,
                            color = Color(0XFF1D1B1E)
                        ),
                        modifier = Modifier
                            .padding(horizontal = 20.dp, vertical = 24.dp)
                    )
                }

                // Quiz groups
                items(quizSummaryData.size) { index ->
                    val quiz = quizSummaryData[index]
                    // The branches are checked in order, so the first group is always labelled
                    // current, even if it is attempted. For groups after it, an unattempted one
                    // reads "(yet to be attempted)" and an attempted one gets the not-allowed
                    // label.
                    val groupTitle = when {
                        index == 0 -> "${quiz.title} (current group)"
                        !quiz.isAttempted -> "${quiz.title} (yet to be attempted)"
                        else -> "${quiz.title} (attempted group; view not allowed; " +
                                "edit not allowed)"
                    }

                    // The attempted flag is passed on as isMigration.
                    QuizSection(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        titleName = groupTitle,
                        isMigration = quiz.isAttempted,
                        quizSectionDataValue = quiz.listOfSections
                    )

                    // This puts a gap only between groups. With three groups, indices 0 and 1 get
                    // a spacer and index 2 does not.
                    if (index != quizSummaryData.size - 1) {
                        Spacer(modifier = Modifier.size(24.dp))
                    }
                }
            }
            // Divider
            Divider(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0XFFF1EFFF))
            )

            // The primary button only opens the confirmation sheet, which adds a second step
            // before submitting. The secondary button leaves through onBackPress.
            yes_no_prompt(
                modifier = Modifier,
                description = "Are you sure you want to submit? Dear candidate, once you’ve submitted," +
                        " you cannot revisit and edit your responses.",
                onSecondaryCtaClick = { onBackPress() },
                onPrimaryCtaClick = { setOverlayVisible(true) },
                compact = false
            )
        }

        // Confirmation sheet shown over the screen content
        if (isSheetOpen) {
            // The full-size transparent layer lets the sheet sit at the bottom centre while the
            // content beneath stays visible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent),
                contentAlignment = Alignment.BottomCenter
            ) {
                // Cancel clears the flag. Submit calls onSubmitQuiz directly and leaves
                // isSheetOpen unchanged, so the sheet stays shown unless something else removes
                // this screen.
                ctaBottomSheet(
                    title = "Submit quiz",
                    description = "Are you sure you want to submit your responses? You will not be able to " +
                        "edit your response once you submit.",
                    primaryCtaText = "Submit",
                    secondaryCtaText = "Cancel",
                    onSecondaryCtaClick = { setOverlayVisible(false) },
                    onPrimaryCtaClick = onSubmitQuiz
                )
            }
        }
    }
}
