/*
 * Builds a question-by-question quiz report, from JSON parsing to an on-screen table.
 * parseQuestions flattens the quiz JSON, including grouped questions, into a list of
 * QuizQuestionData with section, sequence and difficulty. applyAttemptStats and markAnswers return
 * copies of those items with timing, percentages or a result filled in. QuizReportScreen reads the
 * list from QuizReportViewModel and builds the section choices with collectSections. It keeps the
 * chosen section in remembered state, filters and renumbers the list, and hands it to QuestionList
 * to draw as a sideways-scrolling table.
 */
package app.quiz.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat2.QuizReportViewModel
import com.google.gson.JsonObject
import com.galridex.reader.activity.QuizReportActivity
import com.galridex.reader.activity.roundedBorder
import com.galridex.reader.models.QuizQuestionData
import com.galridex.reader.utility.TimeFormatter
import org.json.JSONObject
import resources.DrawableRes

/**
 * A null section returns the input list unchanged. Otherwise each question's section is reduced by
 * extractSection, which drops everything from the first comma and turns a null section into "",
 * and the result must equal the given section exactly.
 */
fun filterBySection(originalQuesList: List<QuizQuestionData>,section: String?): List<QuizQuestionData> {
    return if(section!=null) originalQuesList.filter { extractSection(it.section) == section } else originalQuesList
}

/**
 * Returns an empty list only for a null input. Otherwise the result is flat: a group contributes
 * its inner questions and never an item of its own.
 */
fun parseQuestions(originalJson: JsonObject?): List<QuizQuestionData> {
    if (originalJson == null) return emptyList()

    val questionList = mutableListOf<QuizQuestionData>()

    val jsonObject = parseJsonObject(originalJson.toString())
    // Gson's JsonObject is reserialized and parsed again with org.json; a missing
    // "galridex:questions" or "question" key throws instead of returning an empty list.
    val quesopt = jsonObject.getJSONObject("galridex:questions")
    val questions = quesopt.getJSONArray("question")

    for (i in 0 until questions.length()) {
        val questionGroupObj = questions.getJSONObject(i)

        // Read with getString before the group check, so a group entry without an "id" also
        // throws, even though the group id is not stored.
        val id = questionGroupObj.getString("id")
        val section = questionGroupObj.optString("section", null)
        val sequence = questionGroupObj.optInt("sequence", 0)
        val difficulty = questionGroupObj.optString("difficulty", null)
        val isGroup = questionGroupObj.optBoolean("questiongroup", false)

        if (isGroup) {
            val innerQuestions = questionGroupObj.getJSONArray("question")
            for (j in 0 until innerQuestions.length()) {
                val innerQ = innerQuestions.getJSONObject(j)
                val innerId = innerQ.getString("id")
                // Inner questions read "galridex:difficulty", unlike top-level "difficulty", and
                // keep the outer group's section; the group's own id and difficulty are not stored
                // for them.
                val innerDifficulty = innerQ.optString("galridex:difficulty", null)
                val data = QuizQuestionData(
                    id = innerId,
                    section = section,
                    sequence = sequence + j + 1,
                    difficulty = innerDifficulty,
                )
                questionList.add(data)
            }
        } else {
            val data = QuizQuestionData(
                id = id,
                section = section,
                sequence = sequence,
                difficulty = difficulty
            )
            questionList.add(data)
        }
    }

    return questionList
}


/**
 * Each question keeps its own values unless the report has an object keyed by its id. Missing
 * fields inside that object fall back to 0, 0.0 or a null result. A null report returns the input
 * list itself.
 */
fun applyAttemptStats(
    userQuestionReport: JsonObject?,
    questions: List<QuizQuestionData>
): List<QuizQuestionData> {
    userQuestionReport?.let {
        return questions.map { question ->
            val report = parseJsonObject(it.toString())

            val reportJson = report.optJSONObject(question.id)
            if (reportJson != null) {
                question.copy(
                    questionTime = reportJson.optLong("questionTime", 0),
                    result = reportJson.optString("result", null),
                    attemptPercent = reportJson.optDouble("attemptPercent", 0.0),
                    correctPercent = reportJson.optDouble("correctPercent", 0.0),
                    averageTime = reportJson.optLong("averageTime", 0)
                )
            } else {
                question
            }
        }
    } ?: return questions

}

/**
 * Each header cell is given the same width as the data cell below it (80, 100, 100, 100, 100, 90
 * and 90 dp, 660 dp in total), and that width is what keeps the columns lined up.
 */
@Composable
fun QuestionList(questions: List<QuizQuestionData>) {

    Box(
        modifier = Modifier
            .fillMaxSize()
            // the list scrolls inside the report's list, so it needs a bounded height
            .heightIn(max = 480.dp)
            .roundedBorder(1.dp, Color(0xFFF5EFF3))
            .background(Color.White, RoundedCornerShape(8.dp)),
    ) {
        // The table is wider than the screen, so it scrolls sideways
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top
            ) {
                // Header row
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                    ) {
                        PlainText("Q.No.", 80.dp)
                        PlainText("Difficulty", 100.dp)
                        PlainText("Attempted", 100.dp)
                        PlainText("Correct", 100.dp)
                        PlainText("Your Time", 100.dp)
                        PlainText("Avg. Time", 90.dp)
                        PlainText("Result", 90.dp)
                    }
                }

                // The numbers shown come from qNumber, which the caller sets, not from the
                // position in this list.
                itemsIndexed(questions) { _, question ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                    ) {
                        ResultIndicator(question.qNumber.toString(), 80.dp)
                        ResultIndicator(question.difficulty ?: "-", 100.dp)
                        // A stored 45.0 prints as "45.0%". A null falls back to the integer 0 and
                        // prints as "0%".
                        ResultIndicator("${question.attemptPercent ?: 0}%", 100.dp)
                        ResultIndicator("${question.correctPercent ?: 0}%", 100.dp)
                        // Stored times are multiplied by 1000 before formatting, and a null time
                        // becomes 0 first.
                        ResultIndicator(TimeFormatter.formatDuration((question.questionTime?:0)*1000), 100.dp)
                        ResultIndicator(TimeFormatter.formatDuration((question.averageTime?:0)*1000), 90.dp)
                        // Only this column passes true, so the result is drawn as an icon instead
                        // of text.
                        ResultIndicator(question.result ?: "N/A", 90.dp, true)

                    }
                }
            }
        }
    }
}

/**
 * Only the grouping flag is collected as Compose state. The question list is read once from the
 * flow's current value on each recomposition.
 */
@Composable
fun QuizReportScreen(
    viewModel: QuizReportViewModel,
    selectedAttemptId: String,
    activity: QuizReportActivity?
) {
    val showSectionGrouping by viewModel.showSectionGroupingFlow.collectAsState()
    val questions = viewModel.questionResultsFlow.value
    val uniqueSections = collectSections(questions as List<QuizQuestionData>,showSectionGrouping)
    // The first section is picked again whenever the section list changes; remember keeps the
    // choice otherwise. With no sections the value is an empty string, which is not null and so
    // still filters.
    var selectedSection = remember(uniqueSections) { mutableStateOf(if(uniqueSections.isNotEmpty()) uniqueSections[0] else "") }
    // The filtered list is only displayed when grouping is on. With grouping off the full list is
    // used further down.
    val questionsSectionWise = filterBySection(questions,selectedSection.value)

    Column(modifier = Modifier.fillMaxSize()) {
        // ---------- Header Row ----------
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,

        ) {
            Text(
                "Question wise",
                style = TextStyle(color = Color(0xFF49464A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable {
                    // With a null activity the click does nothing. Otherwise the attempt id is
                    // taken from the view model's flow, and the !! throws if that flow holds null.
                    if (activity != null) {
                        val quizId = viewModel.selectedAttemptIdFlow.value
                       activity.downloadReport(quizId!!)
                    }
                },
            ) {
                Text("View solutions", fontSize = 16.sp, color = Color(0xFF793AC9), fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.width(4.dp))
                Icon(
                    painter = painterResource(DrawableRes.ic_view_solution_arrow),
                    contentDescription = "View Solution Icon",
                    modifier = Modifier.size(16.dp).align(Alignment.CenterVertically),
                    tint = Color(0xFF793AC9)
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // ---------- Inline Section Picker ----------
        val showRankState = remember { mutableStateOf(false) }

        // The picker appears only when grouping is on. Its selection writes straight into
        // selectedSection, which triggers a new filtering on the next recomposition.
        if (showSectionGrouping) {
            Box(
                modifier = Modifier
                    .wrapContentWidth()
                    .roundedBorder(1.dp, Color(0xFFF5EFF3))
                    .background(Color.White, RoundedCornerShape(8.dp))
            ) {
                OptionDropdown(
                    options = uniqueSections,
                    selectedValue = selectedSection.value,
                    onOptionSelected = { selectedSection.value = it },
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // sortedBy is stable, so questions with equal sequence keep their input order.
        val filteredSorted = if(showSectionGrouping) questionsSectionWise.sortedBy { it.sequence } else  questions.sortedBy { it.sequence }
        // Numbers restart at 1 for each filtered list. A section whose questions have sequences 4,
        // 9 and 12 shows them as Q.No. 1, 2 and 3.
        val finalList = filteredSorted.mapIndexed { index, question ->
            question.copy(qNumber = index + 1) }

        QuestionList(finalList)
    }
}


/**
 * The section is matched against the raw section string, not through extractSection. So "Math"
 * selects only questions whose section is exactly "Math", not "Math,Algebra".
 */
fun markAnswers(
    originalQuesList: List<QuizQuestionData>,
    correctQuestionList: List<String>,
    incorrectQuesList: List<String>,
    section: String? = null
): List<QuizQuestionData> {
    var list = originalQuesList
    if (section != null) {
        list = originalQuesList.filter { it.section == section }
    }
    // An id present in both lists is marked "correct", because the correct list is checked first.
    // Ids in neither list keep their existing result.
    return list.map { question ->
        when (val id = question.id) {
            in correctQuestionList -> question.copy(result = "correct")
            in incorrectQuesList -> question.copy(result = "incorrect")
            else -> question
        }
    }
}

@Composable
fun ResultIndicator(text: String, outerWidth: Dp,showIcon: Boolean = false) {
    if (!showIcon) {
        Box(
            modifier = Modifier
                .width(outerWidth)
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text, textAlign = TextAlign.Center)
        }
    } else {
        val iconResId: Int
        val iconColor: Color
        // The match ignores case, so "Correct" also gets the green icon. Any other value,
        // including the "N/A" that QuestionList passes for a null result, gets the grey skipped
        // icon.
        when (text.lowercase()) {
            "correct" -> {
                iconResId = DrawableRes.ic_correct_ques
                iconColor = Color(0xFF4CAF50)
            }
            "incorrect" -> {
                iconResId = DrawableRes.ic_incorrect_ques
                iconColor = Color(0xFFF44336)
            }
            else -> {
                iconResId = DrawableRes.ic_skipped_ques
                iconColor = Color.Gray
            }
        }

        Box(
            modifier = Modifier
                .width(outerWidth)
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = iconResId),
                contentDescription = "Result",
                modifier = Modifier.size(16.dp),
                tint = iconColor
            )
        }
    }
}

@Composable
fun PlainText(text: String, outerWidth: Dp) {
    Box(
        modifier = Modifier
            .width(outerWidth)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, textAlign = TextAlign.Center)
    }
}

/**
 * Builds an org.json object from text. Malformed text throws a JSONException.
 */
fun parseJsonObject(userQuestionReport: String) = JSONObject(userQuestionReport)

/**
 * "Math,Algebra" gives "Math", and a value without a comma is returned whole. The part kept is not
 * trimmed.
 */
fun extractSection(sectionRaw: String?): String {
    return sectionRaw?.substringBefore(",") ?: ""
}

/**
 * Keeps the first comma-separated part of each section, trimmed, and skips questions with a null
 * section. distinct keeps the order of first appearance, so the first section met becomes the
 * screen's default choice.
 */
fun collectSections(questions: List<QuizQuestionData>, sectionGrouping: Boolean): List<String> {
    return if (sectionGrouping) {
        questions
            .mapNotNull { q ->
                q.section?.split(",")?.firstOrNull()?.trim()
            }
            .distinct()
    } else {
        // With grouping off there are no choices, so the screen's remembered selection starts as
        // "".
        emptyList()
    }
}
