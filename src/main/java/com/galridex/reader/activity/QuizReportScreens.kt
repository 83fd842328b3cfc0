/*
 * Builds the Compose screens that show a quiz result: a screen for an attempt that is submitted
 * but not yet graded, and a full report screen driven by QuizReportViewModel. QuizReportContent
 * collects the view model's flows and stacks its sections in a LazyColumn. Every section reads the
 * selected attempt id from selectedAttemptIdFlow to pick its per-attempt data, and AttemptDropdown
 * passes a new choice to viewModel.selectAttempt. Score cards turn report fields into strings, and
 * parseScore splits the "obtained/total" form back into numbers for display. Viewing solutions and
 * reattempting go to the hosting QuizReportActivity and do nothing under any other host.
 */
package com.galridex.reader.activity

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.galridex.reader.R
import com.galridex.reader.models.AttemptDataModel
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.ViewModelStoreHolder
import app.chat2.QuizReportViewModel
import app.quiz.report.DifficultyLevelReport
import app.quiz.report.QuizReportScreen
import app.quiz.report.questionStats
import app.quiz.report.quizReport

// ==================== Composables ====================

@Composable
fun ScoreCard(cardItem: ScoreCardItem, modifier: Modifier = Modifier) {
    // The fixed 80dp height holds a title line above a value line. Callers pass a weighted
    // modifier so that the cards in one row share its width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(80.dp)
            .roundedBorder(1.dp, Color(0xFFF5EFF3))
            .background(Color.White, shape = RoundedCornerShape(8.dp))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = cardItem.title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                style = TextStyle(
                    color = Color(0xFF49464A),
                    fontFamily = FontFamily(Font(R.font.manrope_regular))
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // Starts at (0, 0) so the value text always has numbers. For a score card the
                // value must have the form "obtained/total": for example "7.5/10" becomes (7.5,
                // 10.0), and any other form shows 0.0.
                var scorePair = Pair(0f, 0f)
                if (cardItem.isScore) {
                    scorePair = parseScore(cardItem.value) ?: Pair(0f, 0f)
                }
                // A score card shows only the obtained half here, printed as a Float, so "7/10"
                // shows 7.0. Other cards show their string unchanged, such as "-3" for incorrect
                // marks.
                Text(
                    text = if (cardItem.isScore) "${scorePair.first}" else cardItem.value,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Start,
                    style = TextStyle(
                        color = cardItem.color,
                        fontSize = 18.sp,
                        fontFamily = FontFamily(Font(R.font.manrope_semibold))
                    )
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Percentage cards get no unit. Score cards append the total, for example "/10.0
                // marks", and all other cards append just "marks".
                if (!cardItem.isPercentage) {
                    Text(
                        text = if (cardItem.isScore) "/${scorePair.second} marks" else "marks",
                        modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 1.dp),
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Start,
                        style = TextStyle(
                            color = Color(0xFF7A767B),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.manrope_regular))
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun ScoreCardRow(card1: ScoreCardItem, card2: ScoreCardItem? = null) {
    // Weights are relative, so two cards of weight 1 split the width left after the 12dp gap
    // evenly. A single card is the only weighted child, so it takes the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScoreCard(card1, Modifier.weight(card1.weight))
        card2?.let {
            ScoreCard(it, Modifier.weight(it.weight))
        }
    }
}

@Composable
fun AssessmentOverview(viewModel: QuizReportViewModel) {
    // Both flows are collected, so the overview recomposes when either the report or the chosen
    // attempt changes.
    val assessmentReport by viewModel.assessmentReportFlow.collectAsState()
    val selectedAttemptId by viewModel.selectedAttemptIdFlow.collectAsState()

    // Picks the attempt-level entry whose attemptId equals the selected id. A missing practice
    // report, a null selection or no match all lead to the fallback text below.
    val userAssessmentLevelReportData = assessmentReport.practiceReport?.userAssessmentLevelReports
        ?.firstOrNull { it.attemptId == selectedAttemptId }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Overview",
            style = TextStyle(
                color = Color(0xFF49464A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(modifier = Modifier.height(12.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (userAssessmentLevelReportData != null) {
                // The score value is built as "marksObtained/assessmentTotalMarks" so that
                // ScoreCard can split it with parseScore. A null percentage renders as "--%".
                ScoreCardRow(
                    ScoreCardItem("Percentage", "${userAssessmentLevelReportData.percentage ?: "--"}%", Color.Black, 1f, false, true),
                    ScoreCardItem("Your Score", "${userAssessmentLevelReportData.marksObtained}/${userAssessmentLevelReportData.assessmentTotalMarks}", Color.Black, 1f, true)
                )
                // Incorrect marks get a leading minus sign in the text so they read as a
                // deduction. The number itself comes from the report unchanged.
                ScoreCardRow(
                    ScoreCardItem("Correct", "${userAssessmentLevelReportData.correctQuestionsMarks}", Color(0xFF4CAF50), 1f),
                    ScoreCardItem("Incorrect", "-${userAssessmentLevelReportData.incorrectQuestionsMarks}", Color(0xFFF44336), 1f)
                )
                // This row has only one card, so it spans the full width.
                ScoreCardRow(
                    ScoreCardItem("Unanswered", "${userAssessmentLevelReportData.skippedQuestionsMarks}", Color(0xFFFFC107), 1f)
                )
            } else {
                Text(text = "No data available for this attempt")
            }
        }
    }
}

@Composable
fun RemarksWebView(mRemarkHtml: String) {
    val context = LocalContext.current
    var baseurl = com.galridex.applicationlevel.ApplicationLevel.getInstance().domain
    if (!baseurl.startsWith("http")) {
        baseurl = "https://$baseurl"
    }

    // The stylesheet is read from a raw resource on every recomposition of this composable and
    // inlined into a style tag in the page head.
    val css = context.resources.openRawResource(R.raw.course_activity_css)
        .bufferedReader(Charsets.UTF_8)
        .use { reader -> reader.readText() }
    val style = "<style type=\"text/css\">\n$css\n</style>"

    // Root-relative image sources in the remark, written as src="/..." with double quotes, are
    // rewritten to absolute URLs on the domain. The same domain is also passed as the base URL
    // when the page is loaded.
    val html = """
        <html>
        <head>
            <meta name="viewport" content="width=device-width, user-scalable=yes">
            <meta http-equiv="Content-type" content="text/html; charset=utf-8">
            $style
        </head>
        <body>
            ${mRemarkHtml.replace("src=\"/", "src=\"$baseurl/")}
        </body>
        </html>
    """.trimIndent()

    // Decides whether the spinner or the WebView is shown. It is set back to true before each load
    // and cleared by the client's onPageFinished.
    var isLoading by remember { mutableStateOf(true) }

    // Remembered, so one WebView instance survives recomposition and keeps its loaded page. The
    // AndroidView factory below hands back this instance rather than creating a new one.
    val webView = remember { WebView(context) }

    // Keyed on the remark text, so new HTML resets the loading flag and reloads the page, while
    // recomposing with the same text does not reload it.
    LaunchedEffect(mRemarkHtml) {
        isLoading = true
        webView.loadDataWithBaseURL(baseurl, html, "text/html", "UTF-8", null)
    }

    // The progress indicator is shown until the page has finished loading
    DisposableEffect(Unit) {
        // The client is installed once, because the effect key never changes. Its only callback
        // clears the loading flag, and nothing is undone on dispose.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isLoading = false
            }
        }
        onDispose { }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Remarks",
            style = TextStyle(
                color = Color(0xFF49464A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(modifier = Modifier.height(12.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(12.dp)
        ) {
            // The page loads while the spinner is shown, and the WebView joins the layout only
            // after loading ends.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(48.dp)
                )
            } else {
                // The settings are applied inside factory, which runs each time this AndroidView
                // enters composition. The factory returns the remembered WebView with a hardware
                // layer set.
                AndroidView(
                    factory = {
                        webView.settings.apply {
                            javaScriptEnabled = true
                            allowFileAccess = true
                            allowContentAccess = true
                            domStorageEnabled = true
                            loadsImagesAutomatically = true
                        }
                        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
                        webView
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                )
            }
        }
    }
}

@Composable
fun BackToCourseButton(onBackToCourse: () -> Unit) {
    // The message column is centred in the whole box, and the button is placed in the same box,
    // aligned to its bottom edge, rather than laid out below the column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Success icon
            Icon(
                painter = painterResource(id = R.drawable.ic_badge_check),
                contentDescription = "Success Icon",
                modifier = Modifier.size(56.dp),
                tint = Color(0xFF45B477)
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Your attempt has been submitted!",
                color = Color(0xFF1B1D1E),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Check back later for the results.",
                color = Color(0xFF393F41),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }

        Button(
            onClick = onBackToCourse,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .align(Alignment.BottomCenter),
            colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF793AC9))
        ) {
            Text("Back to course")
        }
    }
}

@Composable
fun QuizSubmittedScreen(title: String) {
    val context = LocalContext.current
    // The back arrow only finishes the activity, while "Back to course" also clears
    // ViewModelStoreHolder first. Both do nothing if the composition's context is not an Activity.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = title) },
                navigationIcon = {
                    IconButton(onClick = {
                        (context as? Activity)?.finish()
                    }) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                backgroundColor = Color.White
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Color(0xFFF5EFF3))
        ) {
            // ViewModelStoreHolder is cleared before finish is called, so the stored view models
            // are released even though the activity closes right after.
            BackToCourseButton(onBackToCourse = {
                ViewModelStoreHolder.clear()
                (context as? Activity)?.finish()
            })
        }
    }
}

@Composable
fun AttemptDropdown(
    selected: String,
    attmepts: List<AttemptDataModel>,
    viewModel: QuizReportViewModel,
    modifier: Modifier
) {
    // The menu's open state is local to this dropdown and is not kept in the view model.
    var expanded by remember { mutableStateOf(false) }
    // If the selected id matches no attempt, the label shows the last attempt in the list. Only an
    // empty list or a null name gives "Select attempt". This fallback changes the label only, not
    // the view model's selection.
    val selectedAttempt = attmepts.find { it.attemptId == selected }
        ?: attmepts.lastOrNull()

    Box(
        modifier = modifier
            .roundedBorder(1.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the label opens the menu; the arrow icon next to it is not clickable.
            Text(
                text = selectedAttempt?.attemptName ?: "Select attempt",
                modifier = Modifier
                    .clickable { expanded = true }
                    .padding(8.dp),
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.width(4.dp))
            Icon(
                painter = painterResource(id = R.drawable.ic_quiz_attempt_down_arrow),
                contentDescription = "Dropdown Icon",
                modifier = Modifier
                    .size(14.dp)
                    .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
                tint = Color(0xFF1D1B1E)
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item closes the menu before it passes its attemptId to the view model, which
            // owns the selection.
            attmepts.forEach { attempt ->
                DropdownMenuItem(
                    onClick = {
                        expanded = false
                        viewModel.selectAttempt(attempt.attemptId)
                        Log.e("attemptId",attempt.attemptId)
                    }
                ) {
                    Text(attempt.attemptName ?: "")
                }
            }
        }
    }
}

@Composable
fun LoadingIndicator() {
    // Fills the available space and centres a default spinner in it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

@Composable
fun QuizReportContent(
    title: String,
    viewModel: QuizReportViewModel
) {
    val context = LocalContext.current
    // All screen state comes from the view model's flows, and each collectAsState recomposes this
    // screen when its flow emits.
    val attemptList by viewModel.attemptListFlow.collectAsState()
    val selectedAttemptId by viewModel.selectedAttemptIdFlow.collectAsState()
    val assessmentReport by viewModel.assessmentReportFlow.collectAsState()
    val showSectionReport by viewModel.showSectionReportFlow.collectAsState()
    val showActions by viewModel.showActionsFlow.collectAsState()
    val showExtraAction by viewModel.showExtraActionFlow.collectAsState()
    // Null when the screen is hosted by any other context. The safe calls in AttemptSection then
    // turn view solution and reattempt into no-ops.
    val activity = context as? QuizReportActivity
    // getCustomMessage is called on every recomposition. cachedRemark keeps that string, and the
    // remark section is added only when it is not empty.
    var latestRemark = viewModel.getCustomMessage()

    // Re-read the remark whenever another attempt is selected
    LaunchedEffect(selectedAttemptId) {
        latestRemark = viewModel.getCustomMessage()
    }
    val cachedRemark = remember(latestRemark) { latestRemark }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = title) },
                navigationIcon = {
                    IconButton(onClick = {
                        (context as? Activity)?.finish()
                    }) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                backgroundColor = Color.White
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(Color(0xFFF5EFF3))
        ) {
            // Items are emitted conditionally, and each section has its own 16dp spacer item
            // before it, so a hidden section leaves no gap.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top
            ) {

                item {
                    // A null selection is passed on as an empty string. That matches no attempt
                    // id, so the dropdown falls back to showing the last attempt.
                    AttemptSection(attemptList, selectedAttemptId ?: "", viewModel, activity)
                }

                // Remark Section
                if (cachedRemark.isNotEmpty()) {
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    item {
                        RemarksWebView(cachedRemark)
                    }
                }

                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
                item {
                    AssessmentOverview(viewModel)
                }

                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
                item {
                    AttemptAnalysis(viewModel, selectedAttemptId)
                }

                // The section report needs both the flag and section-level data in the practice
                // report.
                if (showSectionReport) {
                    if (assessmentReport.practiceReport?.sectionLevelReport != null) {
                        item {
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                        item {
                            SectionLevelReport(viewModel, selectedAttemptId)
                        }
                    }
                }

                // QuizReportScreen is called with three argument shapes in this list, so each call
                // resolves to a different overload.
                if (assessmentReport.practiceReport?.userGoalLevelReports != null) {
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    item {
                        QuizReportScreen(viewModel, selectedAttemptId ?: "")
                    }
                }

                if (assessmentReport.practiceReport?.difficultyLevelReports != null) {
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    item {
                        DifficultyLevelReport(viewModel, selectedAttemptId ?: "")
                    }
                }

                // The extra-action block is nested inside this one, so it can appear only when the
                // main actions are shown.
                if (showActions) {
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    item {
                        quizReport(viewModel, activity)
                    }
                    if (showExtraAction) {
                        item {
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                        item {
                            QuizReportScreen(viewModel, activity)
                        }
                    }
                }

                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
                item {
                    QuizReportScreen(viewModel, selectedAttemptId ?: "", activity)
                }
            }
        }
    }
}

@Composable
fun AttemptSection(
    attmeptList: List<AttemptDataModel>,
    selectedAttemptId: String,
    viewModel: QuizReportViewModel,
    activity: QuizReportActivity?
) {
    // An empty list hides the whole row, including the view-solution and reattempt controls.
    if (attmeptList.isEmpty()) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights 1.75, 1.75 and 0.5 share the width left after the two 16dp spacers. With the
        // reattempt box that gives 43.75%, 43.75% and 12.5%. Without it, the first two split the
        // space in half and the second spacer still remains.
        AttemptDropdown(
            selected = selectedAttemptId,
            attmepts = attmeptList,
            viewModel = viewModel,
            modifier = Modifier.weight(1.75f)
        )
        Spacer(modifier = Modifier.width(16.dp))
        Box(
            modifier = Modifier
                .roundedBorder(1.dp, Color(0xFFF5EFF3))
                .background(Color.White, RoundedCornerShape(8.dp))
                .weight(1.75f),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .wrapContentWidth()
                    .padding(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_view_solution),
                    contentDescription = "Drawable Icon",
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "View solution",
                    modifier = Modifier
                        .padding(8.dp)
                        .clickable {
                            // Uses the id currently held in the view model's flow, not the
                            // selectedAttemptId parameter passed to this composable.
                            activity?.downloadReport(viewModel.selectedAttemptIdFlow.value!!)
                        },
                    color = Color(0xFF393F41),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        // The flag is read as a plain value rather than collected, so it is sampled whenever this
        // row recomposes.
        if (viewModel.canReattemptFlow.value) {
            Box(
                modifier = Modifier
                    .roundedBorder(1.dp, Color(0xFFF5EFF3))
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .weight(0.5f)
                    .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                IconButton(
                    onClick = { activity?.reattemptQuiz() },
                    modifier = Modifier.size(22.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = null
                    )
                }
            }
        }
    }
}

/**
 * Splits on "/" and needs exactly two parts, trimming whitespace around each number. "7.5/10"
 * gives (7.5, 10.0), while "7" or "1/2/3" give (0, 0). A non-numeric part such as "--" raises
 * NumberFormatException, which is also mapped to (0, 0). Every branch shown returns a pair, never
 * null.
 */
fun parseScore(score: String): Pair<Float, Float>? {
    val parts = score.split("/")
    val zero = 0f
    return if (parts.size == 2) {
        try {
            val userTotal = parts[0].trim().toString().toFloat()
            val assessmentTotal = parts[1].trim().toString().toFloat()
            Pair(userTotal, assessmentTotal)
        } catch (e: NumberFormatException) {
            Pair(zero, zero)
        }
    } else {
        Pair(zero, zero)
    }
}

/**
 * Adds a rounded-corner border. The default colour matches the screen background, and the default
 * 8dp radius matches the 8dp rounded backgrounds that callers draw, so border and fill share the
 * same corners.
 */
fun Modifier.roundedBorder(
    width: Dp,
    color: Color = Color(0xFFF5EFF3),
    radius: Dp = 8.dp
): Modifier = this.then(border(width, color, RoundedCornerShape(radius)))
