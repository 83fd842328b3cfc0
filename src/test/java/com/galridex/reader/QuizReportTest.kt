/*
 * Robolectric and Compose tests of the quiz landing page, the quiz report and the assessment
 * analytics, all run against a test server. quiz() builds a three-question quiz worth 12 marks and
 * adds it to the Maths course; grade() has the server grade attempts for any user. takeQuiz()
 * drives the real landing page and player to submit Ann's attempt, one question right, one wrong,
 * one skipped, for 4 of 12 marks. report() opens the results from the landing page. Every screen
 * opened goes into screens so stop() can close them newest first, and recentScores() hosts the
 * recent-scores adapter so its buttons can reach the analytics and the player.
 */
package com.galridex.reader

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.AssessmentRecentAdapter
import com.galridex.reader.activity.AssessmentAnalyticsActivity
import com.galridex.reader.activity.AssessmentPlayerActivity2
import com.galridex.reader.activity.QuizOverviewActivity
import com.galridex.reader.activity.QuizReportActivity
import com.galridex.reader.entities.AssessmentRecentEntity
import com.galridex.reader.utility.ExamSession
import com.galridex.reader.utility.ViewModelStoreHolder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.achartengine.GraphicalView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Quiz reports (figures, parts, leaderboard, solutions, results not ready) and the assessment analytics with its recent scores. */
@RunWith(RobolectricTestRunner::class)
class QuizReportTest {
    /**
     * An empty compose rule starts no activity of its own; it finds the Compose content of
     * whichever activities the test opens, such as the report.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var server: apiserver.ApiServer
    private lateinit var ann: String
    private lateinit var course: String
    /**
     * Every activity controller opened, in opening order, so stop() can tear them all down.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        course = server.store().addItem("courses", "Maths", "0")
        // Ann is logged in before any test runs, so every screen the tests open acts as her.
        AppTestSupport.logIn("ann@example.com", "s3cret!")
    }

    @After fun stop() {
        // Closing in reverse order means screens started from other screens go first.
        screens.reversed().forEach { it.pause().stop().destroy() }
        // Runs any main-thread work the destroys posted before the view-model stores are cleared
        // and the server stops.
        shadowOf(Looper.getMainLooper()).idle()
        ViewModelStoreHolder.clear()
        server.stop()
    }

    /** A quiz of the course: three questions of four marks (a wrong first answer costs one), two in section Numbers, one in Fractions, each of its own topic and difficulty. */
    private fun quiz(settings: String = ""): String = server.quizzes().createAssessment(JsonParser.parseString("""
        {"title": "Arithmetic", "galridex:duration": 10 $settings, "galridex:questions": {"question": [
          {"id": "q1", "section": "Numbers", "objective": "Addition", "difficulty": "easy", "type": "mcq", "marks": 4, "penalty": 1,
           "correct": ["b"], "content": {"def": "What is 2 + 2?"}, "solution": {"def": "2 + 2 = 4"},
           "options": [{"id": "a", "content": {"def": "three"}}, {"id": "b", "content": {"def": "four"}}]},
          {"id": "q2", "section": "Numbers", "objective": "Parity", "difficulty": "medium", "type": "multiple", "marks": 4, "correct": ["a", "c"],
           "content": {"def": "Which are even?"},
           "options": [{"id": "a", "content": {"def": "two"}}, {"id": "b", "content": {"def": "three"}}, {"id": "c", "content": {"def": "six"}}]},
          {"id": "q3", "section": "Fractions", "objective": "Division", "difficulty": "hard", "type": "numerical", "marks": 4, "correct": 2.5,
           "content": {"def": "What is 10 / 4?"}}]}}""") as JsonObject).also { server.store().addCourseItem(course, it, "quiz", "Arithmetic", "") }

    /** Schedules the live test [quizId] of the course from [start] to [end] (ms). */
    private fun schedule(quizId: String, start: Long, end: Long) =
        server.store().courseItem(course, quizId).run { addProperty("startTime", start); addProperty("endTime", end) }

    /** [user]'s attempt graded by the server; [answers] as "q1=b,q2=a c". */
    private fun grade(user: String, quizId: String, answers: String, seconds: Long = 60): JsonObject {
        // Turns "q1=b,q2=a c" into {"q1":["b"],"q2":["a","c"]}; empty pieces are dropped, so ""
        // submits no answers at all.
        val json = JsonObject()
        for (answer in answers.split(",").filter { it.isNotEmpty() }) {
            // Each value goes in as a string, numerical answers such as "2.5" included, split on
            // single spaces.
            json.add(answer.substringBefore("="), JsonArray().apply { answer.substringAfter("=").split(" ").forEach { add(it) } })
        }
        // seconds becomes the time taken in milliseconds; the returned graded attempt supplies
        // totalQuestions, marksObtained and assessmentTotalMarks to recentEntity.
        return server.quizzes().gradeAttempt(user, quizId, json, seconds * 1000, JsonObject(), course)
    }

    /** The landing page as the course's contents open it. */
    private fun overview(quizId: String): QuizOverviewActivity {
        // Builds the intent the course contents would use to open this quiz.
        val intent = AppTestSupport.courseItemIntent(course, quizId)
        val controller = Robolectric.buildActivity(QuizOverviewActivity::class.java, intent).setup()
        screens += controller
        // The landing page counts as loaded once its progress bar is hidden.
        AppTestSupport.idleUntil { controller.get().findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        return controller.get()
    }

    /**
     * Runs setup and idles the main looper once, so posted work runs; anything waiting on the
     * server still needs idleUntil.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens += controller
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /**
     * Depth-first walk that lists the root first, then each child's subtree in child order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The option buttons of the question the player shows. */
    private fun options(player: AssessmentPlayerActivity2): List<CompoundButton> {
        val pager = player.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager)
        // The player's questionOffset plus the pager's position picks the shown question in
        // ExamSession; its id keys the adapter's fragment map.
        val id = ExamSession.getInstance().getQuestion(AssessmentPlayerActivity2.questionOffset + pager.currentItem).questionId
        // Fails on the !! if the page's fragment has not been created yet; the buttons come back
        // in view order, so an index picks an option by position.
        return views((pager.adapter as adapters.QuestionPagerAdapter).fragments[id]!!.requireView()).filterIsInstance<CompoundButton>()
    }

    /** Takes the quiz from its landing page: the first answer right, the second wrong, the third skipped; then submits it. */
    private fun takeQuiz(quizId: String) {
        val overview = overview(quizId)
        // Start asks for confirmation in an AlertDialog; accepting it leads the landing page to
        // start the player.
        AppTestSupport.tap(overview.findViewById(R.id.start_button))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTestSupport.idleUntil { shadowOf(overview).peekNextStartedActivity() != null }
        val player = open(AssessmentPlayerActivity2::class.java, shadowOf(overview).nextStartedActivity)
        // Option 1 of q1 is "four", the right answer, which scores 4 marks.
        options(player)[1].performClick()
        AppTestSupport.tap(player.findViewById(R.id.btn_next))
        // Option 0 of q2 picks only "two", while the key wants a and c, so q2 is wrong.
        options(player)[0].performClick()
        AppTestSupport.tap(player.findViewById(R.id.btn_next))
        // The third tap, on q3, leaves it unanswered; after it the section sheet is looked up by
        // its tag.
        AppTestSupport.tap(player.findViewById(R.id.btn_next))
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = (player.supportFragmentManager.findFragmentByTag("SectionInfoDialogFragment") as DialogFragment).requireView()
        AppTestSupport.tap(sheet.findViewById(R.id.btn_submit))
        // `as?` keeps polling while the latest dialog is missing or of another kind, until the
        // success dialog shows up.
        AppTestSupport.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title == "Successfully submitted" } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The report, opened with the landing page's "View results". */
    private fun report(quizId: String): QuizReportActivity {
        val overview = overview(quizId)
        AppTestSupport.tap(overview.findViewById(R.id.view_results_button))
        val report = open(QuizReportActivity::class.java, shadowOf(overview).nextStartedActivity)
        // Waits for the view model's loading flag to clear, then for Compose to settle, so the
        // composed report shows the loaded data.
        AppTestSupport.idleUntil { !report.viewModel.isLoadingFlow.value }
        compose.waitForIdle()
        return report
    }

    /** Scrolls the report to the part holding [text]. */
    private fun scrollTo(text: String) {
        // Uses the first list that can scroll to an index and scrolls until a node with this text
        // is composed; without it, exists() would fail on parts that are off screen.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))
    }

    private fun exists(text: String) = compose.onNodeWithText(text).assertExists()

    /**
     * Builds a practice-mode row from a graded attempt's question count, marks obtained and total
     * marks.
     */
    private fun recentEntity(quizId: String, attempt: JsonObject) = AssessmentRecentEntity(quizId, "Arithmetic", "practice",
        attempt["totalQuestions"].asInt, attempt["marksObtained"].asDouble, attempt["assessmentTotalMarks"].asDouble)

    /** A list of recent scores, as a screen holds AssessmentRecentAdapter; answers its rows. */
    private fun recentScores(vararg entities: AssessmentRecentEntity): Pair<Activity, List<View>> {
        // A bare Activity hosts the list, and its shadow is later asked which screen a row's
        // button started.
        val host = open(Activity::class.java, Intent())
        val list = RecyclerView(host)
        list.layoutManager = LinearLayoutManager(host)
        list.adapter = AssessmentRecentAdapter(host, arrayListOf(*entities))
        host.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()
        // Only rows that are laid out are children of the list, so the rows are read after the
        // looper has idled.
        return host to (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Ben scores 8 (q1, q2), Ann's first attempt scores 12, and her attempt taken here scores 4 of
     * 12, which is 33.33%, falls inside the 0–50 custom message band and so shows Remarks.
     */
    @Test
    fun theReportShowsTheAttemptsFiguresAndTheAttemptDropdownSwitchesThem() {
        val quizId = quiz(""", "galridex:showCustomMessages": true, "galridex:customMessages": [{"min": 0, "max": 50, "msg": "Keep practising"}]""")
        grade(server.createUser("ben@example.com", "pw", "Ben"), quizId, "q1=b,q2=a c")
        grade(ann, quizId, "q1=b,q2=a c,q3=2.5")
        takeQuiz(quizId)
        report(quizId)
        // the newest attempt, taken here: one right, one wrong, one skipped; Ben's 8 marks rank above
        exists("Attempt 2")
        exists("Remarks")
        exists("33.33%")
        exists("/12.0 marks")
        scrollTo("Rank")
        // The newest attempt ranks 2 of 2 behind Ben's 8, shown at 50.0%.
        exists("50.0%")
        exists("2/2")
        scrollTo("Attempt 2")
        // Tapping the current attempt's label opens the dropdown; tapping Attempt 1 switches the
        // report to that attempt.
        compose.onNodeWithText("Attempt 2").performClick()
        compose.onNodeWithText("Attempt 1").performClick()
        compose.waitForIdle()
        scrollTo("Rank")
        // Attempt 1 was graded with the default 60 seconds, shown as 1m 0s; its 12 marks reach
        // 100.0% and rank 1/2, and 100% lies outside the Remarks band.
        exists("1m 0s")
        exists("100.0%")
        exists("1/2")
        scrollTo("Attempt 1")
        // its score and its correct answers' marks
        compose.onAllNodesWithText("12.0").assertCountEquals(2)
        compose.onNodeWithText("Remarks").assertDoesNotExist()
    }

    /**
     * With section grouping, takeQuiz's attempt splits into Numbers (q1 right for 4, q2 wrong,
     * 4.0/8.0) and Fractions (q3 skipped, 0.0/4.0).
     */
    @Test
    fun theReportsPartsShowTheAttemptsTopicsDifficultyLevelsSectionsAndQuestions() {
        val quizId = quiz(""", "galridex:showSectionGrouping": true""")
        takeQuiz(quizId)
        report(quizId)
        scrollTo("Section wise report")
        exists("Numbers: 4.0/8.0 marks, 1 correct, 1 incorrect, 0 skipped")
        exists("Fractions: 0.0/4.0 marks, 0 correct, 0 incorrect, 1 skipped")
        scrollTo("Topic wise report")
        exists("Addition")
        // The first "Next" arrow belongs to the topic pager and moves it from Addition to Parity.
        compose.onAllNodesWithContentDescription("Next").onFirst().performClick()
        exists("Parity")
        scrollTo("Difficulty level report")
        exists("Easy")
        exists("4.0/4.0")
        // right, and accurate
        assertEquals(2, compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).fetchSemanticsNodes().size)
        // The last "Next" arrow pages the difficulty report from Easy to Medium, where q2's wrong
        // answer gives 0.0/4.0.
        compose.onAllNodesWithContentDescription("Next").onLast().performClick()
        exists("Medium")
        exists("0.0/4.0")
        scrollTo("Question wise")
        exists("easy")
        exists("medium")
        compose.onNodeWithText("hard").assertDoesNotExist()
        // The question list is filtered by section: it starts on Numbers (q1 easy, q2 medium), and
        // picking Fractions leaves only q3, the hard one.
        compose.onNodeWithText("Numbers ▾").performClick()
        compose.onNodeWithText("Fractions").performClick()
        exists("hard")
        compose.onNodeWithText("easy").assertDoesNotExist()
    }

    /**
     * q2 has neither section nor objective, and only q1 is answered; the grouped question list
     * must still render.
     */
    @Test
    fun aQuestionWithoutASectionLeavesTheGroupedReportOpen() {
        val quizId = server.quizzes().createAssessment(JsonParser.parseString("""
            {"title": "Sums", "galridex:duration": 10, "galridex:showSectionGrouping": true, "galridex:questions": {"question": [
              {"id": "q1", "section": "Numbers", "difficulty": "easy", "type": "numerical", "marks": 4, "correct": 4, "content": {"def": "What is 2 + 2?"}},
              {"id": "q2", "difficulty": "medium", "type": "numerical", "marks": 4, "correct": 2.5, "content": {"def": "What is 10 / 4?"}}]}}""") as JsonObject)
        server.store().addCourseItem(course, quizId, "quiz", "Sums", "")
        grade(ann, quizId, "q1=4")
        report(quizId)
        scrollTo("Question wise")
        exists("easy")
    }

    /**
     * Marks: Uma 12, Vic 8, Wes 8, Xia 4, Yan's wrong q1 costs its penalty for −1, Zed 0 and Ann
     * 4, so the average is 35 / 7 = 5.0 across seven takers.
     */
    @Test
    fun theLeaderboardPagesByFiveAndTheComparisonShowsYouTheAverageAndTheTopper() {
        val quizId = quiz(""", "galridex:mode": "live"""")
        for ((name, answers, seconds) in listOf(Triple("Uma", "q1=b,q2=a c,q3=2.5", 60L), Triple("Vic", "q1=b,q2=a c", 100L),
                Triple("Wes", "q2=a c,q3=2.5", 200L), Triple("Xia", "q3=2.5", 600L), Triple("Yan", "q1=a", 60L), Triple("Zed", "", 60L))) {
            grade(server.createUser(name.lowercase() + "@example.com", "pw", name), quizId, answers, seconds)
        }
        val now = System.currentTimeMillis()
        // The window opens a minute ago and closes in an hour, so the live test can be taken now;
        // the other six were graded directly on the server.
        schedule(quizId, now - 60_000, now + 3_600_000)
        takeQuiz(quizId)
        // the test has ended
        schedule(quizId, now - 7_200_000, now - 3_600_000)
        val report = report(quizId)
        // Ann's 4 marks beside the average of all seven (35 / 7) and Uma's 12
        scrollTo("Performance comparison")
        exists("You")
        exists("Avg")
        exists("Topper")
        exists("5.0")
        scrollTo("Leaderboard")
        exists("Uma")
        exists("Xia")
        // The leaderboard pages by five, so the first page holds five of the seven takers and
        // leaves out Zed.
        compose.onNodeWithText("Zed").assertDoesNotExist()
        scrollTo(">")
        compose.onNodeWithText(">").performClick()
        // Waits until the second page is loaded; it starts with Zed's 0, ahead of Yan's −1.
        AppTestSupport.idleUntil { report.viewModel.topperFlow.value.firstOrNull()?.fname == "Zed" }
        compose.waitForIdle()
        exists("Zed")
        exists("Yan")
        compose.onNodeWithText("Uma").assertDoesNotExist()
        // the last page: the next arrow does nothing
        scrollTo(">")
        compose.onNodeWithText(">").performClick()
        compose.waitForIdle()
        // Seven takers make two pages, so the page stays at 2 after the arrow is tapped again.
        assertEquals(2, report.viewModel.currentPage.value)
        exists("Zed")
    }

    /**
     * View solution reopens the player on Ann's submitted attempt, showing her answers and locking
     * them.
     */
    @Test
    fun viewSolutionOpensThePlayerWithTheAttemptsAnswers() {
        val quizId = quiz()
        takeQuiz(quizId)
        val report = report(quizId)
        compose.onNodeWithText("View solution").performClick()
        AppTestSupport.idleUntil { shadowOf(report).peekNextStartedActivity() != null }
        val player = open(AssessmentPlayerActivity2::class.java, shadowOf(report).nextStartedActivity)
        assertTrue(ExamSession.getInstance().isSubmitted)
        // Ann chose "four", the right answer, and can no longer change it
        assertEquals(listOf(false, true), options(player).map { it.isChecked })
        assertFalse(options(player)[1].isEnabled)
    }

    /**
     * Three cases hold the results back: a live test that ended with no attempt, a live test whose
     * results are withheld, and a score under the passing mark.
     */
    @Test
    fun belowTheCutoffWithoutAReportOrAfterAMissedLiveTestTheReportIsHeld() {
        val quizId = quiz()
        takeQuiz(quizId)
        // a live test that ended with no attempt of Ann's
        val liveId = quiz(""", "galridex:mode": "live"""")
        schedule(liveId, System.currentTimeMillis() - 7_200_000, System.currentTimeMillis() - 3_600_000)
        val live = overview(liveId)
        assertEquals("You missed the time window to attempt this live test.", live.findViewById<TextView>(R.id.warning_text).text.toString())
        assertEquals(View.GONE, live.findViewById<View>(R.id.view_results_button).visibility)
        // a live test that Ann took, whose results the school has not given out yet: they are waited for
        val takenId = quiz(""", "galridex:mode": "live", "galridex:maxAttempts": 1, "galridex:resultsWithheld": true""").also { grade(ann, it, "q1=b") }
        schedule(takenId, System.currentTimeMillis() - 7_200_000, System.currentTimeMillis() - 3_600_000)
        val waiting = overview(takenId)
        assertEquals(waiting.getString(R.string.waiting_for_result), waiting.findViewById<TextView>(R.id.status_message).text.toString())
        assertFalse(waiting.findViewById<View>(R.id.view_results_button).isEnabled)
        // Ann's 33.33% is under the quiz's passing mark
        server.store().courseItem(course, quizId).addProperty("passingPercentage", 50.0)
        val below = overview(quizId)
        assertEquals(View.GONE, below.findViewById<View>(R.id.view_results_button).visibility)
        assertEquals(below.getString(R.string.passing_mark_warning, "50.0%"), below.findViewById<TextView>(R.id.warning_text).text.toString())
        // another quiz, with no passing mark, shows its results
        val other = quiz().also { grade(ann, it, "q1=b,q2=a c,q3=2.5") }
        assertEquals(View.VISIBLE, overview(other).findViewById<View>(R.id.view_results_button).visibility)
    }

    /**
     * Ann's newest attempt (q1 right, q2 with only "a" wrong, q3=3 wrong, 95 s) scores 4 of 12: 1
     * correct, 2 incorrect, 0 skipped, accuracy 33.33 %, and a time of 1m 35s.
     */
    @Test
    fun showReportOpensTheAnalyticsOfTheNewestAttemptWithItsTopicsTheLastAttemptsAndItsSolutions() {
        val quizId = quiz()
        grade(server.createUser("ben@example.com", "pw", "Ben"), quizId, "q1=b,q2=a c")
        grade(ann, quizId, "q1=b,q2=a c,q3=2.5")
        val newest = grade(ann, quizId, "q1=b,q2=a,q3=3", 95)
        val (host, rows) = recentScores(recentEntity(quizId, newest))
        AppTestSupport.tap(rows[0].findViewById(R.id.asmt_show_report_button))
        val analytics = open(AssessmentAnalyticsActivity::class.java, shadowOf(host).nextStartedActivity)
        AppTestSupport.idleUntil { analytics.findViewById<View>(R.id.main_container)?.visibility == View.VISIBLE }
        fun text(id: Int) = analytics.findViewById<TextView>(id).text.toString()
        assertEquals("4.0/12.00", text(R.id.marks_obtained))
        assertEquals(listOf("1", "2", "0"), listOf(text(R.id.correct_questions_label), text(R.id.incorrect_questions_label), text(R.id.skipped_questions_label)))
        assertEquals("33.33 %", text(R.id.accuracy_textview))
        assertEquals("1m 35s", text(R.id.time_taken_textview))
        // Ben's 8 marks are above Ann's newest 4
        assertEquals("2", text(R.id.rank_textview))
        assertEquals("50.0", text(R.id.percentile_textview))
        val goals = analytics.findViewById<RecyclerView>(R.id.goals_recycler_view)
        // One goal for each objective of the quiz: Addition, Parity and Division; Addition's q1
        // was right, for 4/4.
        assertEquals(3, goals.adapter!!.itemCount)
        assertEquals("Addition", goals.getChildAt(0).findViewById<TextView>(R.id.goal_title).text.toString())
        assertEquals("4/4 marks, 1 correct, 0 incorrect, 0 skipped", goals.getChildAt(0).findViewById<TextView>(R.id.goal_figures).text.toString())
        val chart = analytics.findViewById<ViewGroup>(R.id.comparision_chart_container).getChildAt(0) as GraphicalView
        // The comparison chart holds one series whose values are 12.0 and then 4.0.
        assertEquals(listOf(12.0, 4.0), chart.dataset.series.single().points.map { it.second })
        assertTrue(text(R.id.chart_legends_text).contains("D2: "))

        AppTestSupport.tap(analytics.findViewById(R.id.view_solution_label))
        AppTestSupport.idleUntil { shadowOf(analytics).peekNextStartedActivity() != null }
        val player = open(AssessmentPlayerActivity2::class.java, shadowOf(analytics).nextStartedActivity)
        assertTrue(ExamSession.getInstance().isSubmitted)
        assertEquals(listOf(false, true), options(player).map { it.isChecked })
    }

    /**
     * A subjective answer has no marks yet, so the analytics show 0.0 of its 4 marks.
     */
    @Test
    fun theAnalyticsOfAnEssayAwaitingItsGradeShowItsMarks() {
        val quizId = server.quizzes().createAssessment(JsonParser.parseString("""
            {"title": "Essay", "galridex:questions": {"question": [
              {"id": "s1", "type": "subjective", "marks": 4, "content": {"def": "Explain why 2 + 2 = 4."}}]}}""") as JsonObject)
        server.store().addCourseItem(course, quizId, "quiz", "Essay", "")
        val attempt = grade(ann, quizId, "s1=Because")
        val (host, rows) = recentScores(AssessmentRecentEntity(quizId, "Essay", "practice",
            attempt["totalQuestions"].asInt, attempt["marksObtained"].asDouble, attempt["assessmentTotalMarks"].asDouble))
        AppTestSupport.tap(rows[0].findViewById(R.id.asmt_show_report_button))
        val analytics = open(AssessmentAnalyticsActivity::class.java, shadowOf(host).nextStartedActivity)
        AppTestSupport.idleUntil { analytics.findViewById<View>(R.id.main_container)?.visibility == View.VISIBLE }
        assertEquals("0.0/4.00", analytics.findViewById<TextView>(R.id.marks_obtained).text.toString())
    }

    /**
     * low scores 4 of 12 (33.33%) and high scores 12 of 12 (100.00%); a live row with no total
     * marks counts three marks a question, so 3 questions give 6.00/9.
     */
    @Test
    fun recentScoresShowRedUnderSixtyPercentAndGreenFromSixtyAndTakeTestStartsTheQuiz() {
        val quizId = quiz()
        val low = grade(ann, quizId, "q1=b,q2=a")
        val high = grade(ann, quizId, "q1=b,q2=a c,q3=2.5")
        // a live test without its total marks: three a question
        val (host, rows) = recentScores(recentEntity(quizId, low), recentEntity(quizId, high),
            AssessmentRecentEntity(quizId, "Live arithmetic", "live", 3, 6.0, null))
        fun shown(row: View, id: Int) = row.findViewById<TextView>(id).text as Spanned
        fun colours(text: Spanned) = text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { it.foregroundColor }
        assertEquals("Your Score : 4.00/12.0", shown(rows[0], R.id.asmt_score).toString())
        assertEquals("Percentage : 33.33%", shown(rows[0], R.id.asmt_percent).toString())
        // Each check expects exactly one colour span on the text: the under-60 row's percentage,
        // and the 100% row's score.
        assertEquals(listOf(0xFFEB5054.toInt()), colours(shown(rows[0], R.id.asmt_percent)))
        assertEquals("Percentage : 100.00%", shown(rows[1], R.id.asmt_percent).toString())
        assertEquals(listOf(0xFF4CAF79.toInt()), colours(shown(rows[1], R.id.asmt_score)))
        assertEquals("Your Score : 6.00/9", shown(rows[2], R.id.asmt_score).toString())
        // The live row gets no take-test button.
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.asmt_take_test_button).visibility)

        // Take test on the practice row starts the player with ExamSession set to this quiz and
        // not yet submitted.
        AppTestSupport.tap(rows[0].findViewById(R.id.asmt_take_test_button))
        AppTestSupport.idleUntil { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(AssessmentPlayerActivity2::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        assertEquals(quizId, ExamSession.getInstance().examId)
        assertFalse(ExamSession.getInstance().isSubmitted)
    }
}
