/*
 * Drives the app's quiz screens under Robolectric against a test ApiServer, checking both what the
 * screens show and what the server stores. Each test seeds Ann and a course, then builds a quiz
 * from JSON and attaches it to the course. It opens the quiz's landing page, goes through the
 * instructions dialog and builds the player from the intent that was recorded. The page, options
 * and questionHtml helpers find the question shown by adding the player's questionOffset to the
 * pager position and looking that index up in ExamSession. Every player opened is kept in players,
 * so teardown can close its timers before the server stops.
 */
package com.galridex.reader

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.galridex.reader.activity.AssessmentPlayerActivity2
import com.galridex.reader.activity.QuizOverviewActivity
import com.galridex.reader.utility.ExamSession
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Quizzes: the landing page, taking a quiz (answers, sections, bookmarks, reports, files, language) and submitting it. */
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    /**
     * A fresh server for each test, started in start and stopped in stop.
     */
    private lateinit var server: apiserver.ApiServer
    /**
     * The id createUser returns, used to look up Ann's attempts, bookmarks, watch time and answer
     * files on the server.
     */
    private lateinit var ann: String
    /**
     * The course item that every quiz in these tests is attached to.
     */
    private lateinit var course: String
    /**
     * Every player controller that start builds, so that stop can pause, stop and destroy each
     * one.
     */
    private val players = mutableListOf<org.robolectric.android.controller.ActivityController<AssessmentPlayerActivity2>>()

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        course = server.store().addItem("courses", "Maths", "0")
        // home, which the login opens, is not started: the quiz's landing page is opened from the course's contents
        AppTestSupport.logIn("ann@example.com", "s3cret!")
    }

    @After fun stop() {
        // a player left open keeps its timers; what closing it queues (Compose applying the last
        // state changes of the section summary) runs before the next test resets the main looper
        players.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /**
     * A quiz of the course: three questions (one choice, several, a number) in English and Hindi,
     * [settings] added; with [fractions] its third question is in a section of its own.
     */
    private fun quiz(settings: String = "", fractions: Boolean = false): String = server.quizzes().createAssessment(JsonParser.parseString("""
        {"title": "Arithmetic", "galridex:duration": 10, "galridex:languages": {"def": "English", "hi": "Hindi"} $settings,
         "galridex:questions": {"question": [
           {"id": "q1", "section": "Numbers", "type": "mcq", "marks": 4, "penalty": 1, "correct": ["b"],
            "content": {"def": "What is 2 + 2?", "hi": "दो और दो?"}, "solution": {"def": "2 + 2 = 4"},
            "options": [{"id": "a", "content": {"def": "three", "hi": "तीन"}}, {"id": "b", "content": {"def": "four", "hi": "चार"}}]},
           {"id": "q2", "section": "Numbers", "type": "multiple", "marks": 4, "correct": ["a", "c"],
            "content": {"def": "Which are even?", "hi": "सम कौन से?"},
            "options": [{"id": "a", "content": {"def": "two"}}, {"id": "b", "content": {"def": "three"}}, {"id": "c", "content": {"def": "six"}}]},
           {"id": "q3", "section": "${if (fractions) "Fractions" else "Numbers"}", "type": "numerical", "marks": 4, "correct": 2.5,
            "content": {"def": "What is 10 / 4?", "hi": "दस बटा चार?"}}]}}
        """) as JsonObject).also { server.store().addCourseItem(course, it, "quiz", "Arithmetic", "") }

    /** The landing page as the course's contents open it ([downloaded]: those of a downloaded course). */
    private fun overview(quizId: String, downloaded: Boolean = false): QuizOverviewActivity {
        val intent = AppTestSupport.courseItemIntent(course, quizId, downloaded)
        val activity = Robolectric.buildActivity(QuizOverviewActivity::class.java, intent).setup().get()
        // The progress bar hides once the quiz's details have loaded, so callers read filled-in
        // fields rather than placeholders.
        AppTestSupport.idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        return activity
    }

    /** Starts the quiz from its landing page, through the instructions, and opens the player it starts. */
    private fun start(overview: QuizOverviewActivity): AssessmentPlayerActivity2 {
        // The start button opens the instructions as an AlertDialog, and its positive button
        // starts the player.
        press(overview.findViewById(R.id.start_button))
        // Idling first lets the dialog show, so getLatestDialog returns it rather than an older
        // one.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The player is started asynchronously, so this waits until the landing page has recorded
        // an activity start.
        AppTestSupport.idleUntil { shadowOf(overview).peekNextStartedActivity() != null }
        // Reading nextStartedActivity consumes the recorded intent, so a later check does not see
        // it again.
        val intent = shadowOf(overview).nextStartedActivity
        assertEquals(AssessmentPlayerActivity2::class.java.name, intent.component?.className)
        // Robolectric does not launch started activities itself, so the player is built from the
        // recorded intent.
        val controller = Robolectric.buildActivity(AssessmentPlayerActivity2::class.java, intent).setup()
        players += controller
        // Lets the first question's page and the timer start before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /**
     * Goes quiz, then landing page, then player in one call; settings must begin with a comma,
     * because it is spliced into the quiz's top-level JSON object.
     */
    private fun player(settings: String = "", downloaded: Boolean = false, fractions: Boolean = false) =
        start(overview(quiz(settings, fractions), downloaded))

    /** A tap, and what it starts on the screen. */
    private fun press(view: View) {
        AppTestSupport.tap(view)
        // Idling after the tap runs the work the click posted, such as page changes and fragment
        // transactions, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(activity: FragmentActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The question now shown: its page's WebView content and option buttons. */
    private fun page(player: AssessmentPlayerActivity2): View {
        val pager = player.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager)
        // Pager positions count from the start of the section shown, so the offset is added to get
        // the index in ExamSession; for example, an offset of 2 and item 0 give the third
        // question, q3.
        val id = ExamSession.getInstance().getQuestion(AssessmentPlayerActivity2.questionOffset + pager.currentItem).questionId
        // The adapter's fragments are keyed by question id, and !! throws if that question's page
        // was never created.
        return (pager.adapter as adapters.QuestionPagerAdapter).fragments[id]!!.requireView()
    }

    /**
     * Robolectric's WebView does not render, so this reads the HTML that was last passed to
     * loadDataWithBaseURL, through its shadow.
     */
    private fun questionHtml(player: AssessmentPlayerActivity2) =
        shadowOf(page(player).findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data

    /**
     * Radio and check buttons come in tree order, so for q1 index 0 is "three" (a) and index 1 is
     * "four" (b).
     */
    private fun options(player: AssessmentPlayerActivity2): List<CompoundButton> = views(page(player)).filterIsInstance<CompoundButton>()

    /**
     * A pre-order walk that lists the root first and then every descendant, depth-first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * first throws NoSuchElementException when no button carries the label.
     */
    private fun button(root: View, label: String) = views(root).filterIsInstance<Button>().first { it.text.toString() == label }

    @Test
    fun landingPageShowsTotalsAttemptsAndTheLiveCountdown() {
        // maxAttempts 3 with one graded attempt leaves "2 of 3"; two more attempts use all three,
        // so the start button is hidden.
        val quizId = quiz(""", "galridex:maxAttempts": 3""")
        val attempt = { server.quizzes().gradeAttempt(ann, quizId, JsonObject(), 60_000, JsonObject(), course) }
        // The attempt is recorded on the server before the page opens, so the page's counts and
        // its Re-attempt label come from the server.
        attempt()
        val practice = overview(quizId)
        assertEquals("Arithmetic", text(practice, R.id.title_text))
        assertEquals("3 questions", text(practice, R.id.total_questions_text))
        assertEquals("2 of 3 attempts left", text(practice, R.id.attempts_text))
        assertEquals("Re-attempt", text(practice, R.id.start_button))
        assertTrue(practice.findViewById<View>(R.id.view_results_button).isEnabled)

        repeat(2) { attempt() }
        val spent = overview(quizId)
        assertEquals("0 attempt left", text(spent, R.id.attempts_text))
        assertEquals(View.GONE, spent.findViewById<View>(R.id.start_button).visibility)

        // a live test of the course, an hour from now
        val inAnHour = System.currentTimeMillis() + 3_600_000
        // A live-mode quiz whose start and end are written into the course item's stored JSON
        // before its landing page opens.
        val liveId = quiz(""", "galridex:mode": "live"""")
        server.store().courseItem(course, liveId).apply { addProperty("startTime", inAnHour); addProperty("endTime", inAnHour + 3_600_000) }
        val live = overview(liveId)
        // Start is one hour away minus the seconds already spent, so the countdown reads 00:59 and
        // some seconds, and starting is disabled.
        assertTrue(text(live, R.id.live_status_text).matches(Regex("Starting in 00:59:\\d\\d")))
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.schedule_text).visibility)
        assertFalse(live.findViewById<View>(R.id.start_button).isEnabled)
    }

    @Test
    fun startingAQuizShowsItsFirstQuestionWithTheTimerRunning() {
        val player = player()
        assertEquals("Arithmetic", text(player, R.id.header_title))
        assertTrue(questionHtml(player).contains("What is 2 + 2?"))
        assertEquals(listOf("three", "four"), options(player).map { it.text.toString() })
        // Advances the main looper's clock by 3 seconds; a duration of 10 minutes then shows about
        // 00:09:57, which the pattern allows as 00:09:50 to 00:09:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(text(player, R.id.timer_text).matches(Regex("00:09:5\\d")))
    }

    @Test
    fun answeringMovingClearingAndMarkingFollowTheAnswerSheetAndTheCounts() {
        val player = player()
        // Option index 1 is "four", whose id b the answer sheet stores for q1.
        options(player)[1].performClick()
        assertEquals("[\"b\"]", ExamSession.getInstance().getAnswerArray("q1").toString())
        press(player.findViewById(R.id.btn_next))
        assertTrue(questionHtml(player).contains("Which are even?"))
        // marked without an answer, then left unanswered on the way back
        press(player.findViewById(R.id.btn_mark_or_submit))
        assertTrue(questionHtml(player).contains("What is 10 / 4?"))
        assertEquals("Submit", text(player, R.id.btn_next))
        press(player.findViewById(R.id.prev))
        press(player.findViewById(R.id.prev))
        // Clearing q1 empties its stored answer and unchecks its option.
        press(player.findViewById(R.id.btn_clear_answer))
        assertEquals("[]", ExamSession.getInstance().getAnswerArray("q1").toString())
        assertFalse(options(player)[1].isChecked)

        press(player.findViewById(R.id.header_menu))
        val drawer = player.supportFragmentManager.findFragmentById(R.id.question_summary_drawer)!!.requireView()
        // q1 (cleared) and q3 (seen, never answered) count as not answered, q2 as marked only, and
        // every question was visited.
        assertEquals(
            "Answered: 0\nNot answered: 2\nMarked for review: 1\nAnswered & marked for review: 0\nNot visited: 0",
            views(drawer).filterIsInstance<TextView>().first().text.toString()
        )
    }

    @Test
    fun sectionsSwitchFromTheListAndALockedSectionRunsOutIntoTheNext() {
        // Two sections of one minute each; with fractions set, Numbers holds q1 and q2 and
        // Fractions holds q3.
        val sections = """, "galridex:sectionWise": true,
            "galridex:sections": [{"name": "Numbers", "minutes": 1}, {"name": "Fractions", "minutes": 1}]"""
        val free = player(sections, fractions = true)
        val list = free.findViewById<View>(R.id.section_list)
        assertEquals(View.VISIBLE, list.visibility)
        // The section's name is a TextView inside its row, and the row, its parent, takes the tap.
        press(views(list).filterIsInstance<TextView>().first { it.text.toString() == "Fractions" }.parent as View)
        assertTrue(questionHtml(free).contains("What is 10 / 4?"))

        // sections that lock: the first one's minute runs out, its answers are saved, and the next one opens
        val locked = player("$sections, \"galridex:lockSections\": true", fractions = true)
        assertTrue(questionHtml(locked).contains("What is 2 + 2?"))
        press(locked.findViewById(R.id.btn_next))
        // 61 seconds passes the first section's one-minute limit, so the locked section runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The offset becomes 2 because the Fractions section starts after Numbers' two questions.
        AppTestSupport.idleUntil { AssessmentPlayerActivity2.questionOffset == 2 }
        assertTrue(questionHtml(locked).contains("What is 10 / 4?"))
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.ok_got_it).visibility)
        // The server's open attempt lists Numbers as the first section submitted when its time ran
        // out.
        val saved = server.quizzes().openAttempt(ann, ExamSession.getInstance().examId)
        assertEquals("Numbers", saved.getAsJsonArray("sectionsSubmitted")[0].asString)
        // the last section's submit shows the summary of every section
        press(locked.findViewById(R.id.btn_next))
        assertTrue(locked.supportFragmentManager.fragments.any { it is com.galridex.reader.fragments.QuizSummaryFragment })
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.fragment_container).visibility)
    }

    /** Runs the player's periodic task [name] (its timers tick in real minutes). */
    private fun runTimerTask(player: AssessmentPlayerActivity2, name: String) {
        // Reflection reads the player's private TimerTask field; run then makes one tick on the
        // test thread without waiting a real minute, and an unknown name throws
        // NoSuchFieldException.
        val field = AssessmentPlayerActivity2::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field.get(player) as java.util.TimerTask).run()
    }

    @Test
    fun autosaveSendsTheAnswersAndTimeSpentReachesTheCourseOrIsKeptOffline() {
        val session = com.galridex.reader.utility.SessionUtility.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        // A course report is saved on the device first, so that offline time has a report to be
        // written into.
        session.saveCourseReport(course, org.json.JSONObject("""{"course_id": "$course", "report": {}}"""))
        val player = player("", downloaded = true)
        val quizId = ExamSession.getInstance().examId
        options(player)[1].performClick()
        // One autosave tick sends the answer ["b"] for q1, together with the course id of the
        // downloaded course.
        runTimerTask(player, "autoSaveTask")
        AppTestSupport.idleUntil { server.quizzes().openAttempt(ann, quizId) != null }
        assertEquals("[\"b\"]", server.quizzes().openAttempt(ann, quizId).getAsJsonObject("answers")["q1"].toString())
        assertEquals(course, server.quizzes().openAttempt(ann, quizId)["courseId"].asString)

        // One time-update tick records 60 seconds, one minute, as the server's watch time for the
        // quiz.
        runTimerTask(player, "timeUpdateTask")
        AppTestSupport.idleUntil { server.liveSessions().watchTime(ann, quizId) != null }
        assertEquals(60, server.liveSessions().watchTime(ann, quizId))

        // offline, the minute is kept with the course's report on the device
        val connectivity = player.getSystemService(android.net.ConnectivityManager::class.java)
        // Empty network capabilities take away the connection, so the next tick keeps its minute
        // in the device report's androidTime field.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
        runTimerTask(player, "timeUpdateTask")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(60, session.getCourseReport(course).getJSONObject("courseItems").getJSONObject(quizId).getInt("androidTime"))
        // The server's figure stays at 60, because the offline minute did not reach it.
        assertEquals(60, server.liveSessions().watchTime(ann, quizId))
    }

    @Test
    fun leavingTheQuizSavesTheAnswersGiven() {
        val player = player()
        val quizId = ExamSession.getInstance().examId
        options(player)[1].performClick()
        // Going back asks for confirmation, and its positive button finishes the player and saves
        // the answers given.
        player.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isFinishing)
        AppTestSupport.idleUntil { server.quizzes().openAttempt(ann, quizId) != null }
        assertEquals("[\"b\"]", server.quizzes().openAttempt(ann, quizId)?.getAsJsonObject("answers")?.get("q1").toString())
    }

    @Test
    fun aQuestionIsBookmarkedAndTheBookmarkRemoved() {
        val player = player()
        // The bookmark control toggles: the first tap stores q1 on the server, and the second
        // removes it.
        press(player.findViewById(R.id.txt_report_bookmark))
        AppTestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "Question bookmarked" }
        assertEquals("q1", server.quizzes().bookmarks(ann).single()["questionId"].asString)
        press(player.findViewById(R.id.txt_report_bookmark))
        AppTestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "Bookmark removed" }
        assertTrue(server.quizzes().bookmarks(ann).isEmpty())
    }

    /** Reports an error in the question shown, describing it as [description]. */
    private fun reportError(player: AssessmentPlayerActivity2, description: String) {
        press(player.findViewById(R.id.report_icon))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // single throws unless the report dialog holds exactly one text field.
        views(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().single().setText(description)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anErrorReportIsSentAndAnEmptyOneIsNot() {
        val player = player()
        reportError(player, "Both options look right")
        AppTestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == player.getString(R.string.error_reported_msg) }
        val toasts = ShadowToast.shownToastCount()
        val report = server.quizzes().errorReports().single()
        assertEquals("Arithmetic", report["title"].asString)
        // qno is the question's number from 1, and q1 is shown first.
        assertEquals("1", report["qno"].asString)
        assertEquals("Both options look right", report["description"].asString)
        // An empty description sends nothing: the server keeps one report and no further toast is
        // shown.
        reportError(player, "")
        assertEquals(1, server.quizzes().errorReports().size)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    /** Serves one picked file, as a file picker's provider does. */
    class PickedFiles : android.content.ContentProvider() {
        /**
         * Returning true marks the provider as loaded, so Robolectric can serve the URI from it.
         */
        override fun onCreate() = true
        /**
         * One row giving the display name and the byte size of ANSWER, as a picker's provider
         * reports a file.
         */
        override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any>("answer.txt", ANSWER.size.toLong())) }
        override fun openFile(uri: android.net.Uri, mode: String): android.os.ParcelFileDescriptor {
            // Each call writes ANSWER to a new temporary file, which is deleted when the JVM
            // exits, and hands back a read-only descriptor to it.
            val file = java.io.File.createTempFile("answer", ".txt").apply { writeBytes(ANSWER); deleteOnExit() }
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: android.net.Uri) = "text/plain"
        /**
         * The provider only serves; insert, delete and update change nothing.
         */
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
        override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun anAnswerFileIsUploadedAndDeleted() {
        // Registers the provider under the authority that the picked URI below names, so the
        // content resolver reaches it.
        Robolectric.setupContentProvider(PickedFiles::class.java, "com.galridex.reader.test.files")
        // A single subjective question s1, with no options and no section, whose page offers file
        // upload.
        val quizId = server.quizzes().createAssessment(JsonParser.parseString("""
            {"title": "Essay", "galridex:questions": {"question": [
              {"id": "s1", "type": "subjective", "content": {"def": "Explain why 2 + 2 = 4."}}]}}""") as JsonObject)
        server.store().addCourseItem(course, quizId, "quiz", "Essay", "")
        val player = start(overview(quizId))
        press(button(page(player), "Upload file"))
        // Uploading starts a chooser for a result; the test answers it with the picked file's
        // content URI.
        val chooser = shadowOf(player).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(player).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
            Intent().setData(android.net.Uri.parse("content://com.galridex.reader.test.files/answer.txt")))
        // Once the upload finishes, the page swaps "Upload file" for "Delete file" and shows the
        // file's name, and the server holds the exact bytes.
        AppTestSupport.idleUntil { views(page(player)).any { it is Button && it.text.toString() == "Delete file" } }
        assertTrue(views(page(player)).any { it is TextView && it.text.toString() == "answer.txt" })
        assertEquals(String(ANSWER), String(server.quizzes().answerFile(ann, quizId, "s1")))

        // Deleting removes the server's copy, so answerFile returns null and the upload button
        // comes back.
        press(button(page(player), "Delete file"))
        AppTestSupport.idleUntil { views(page(player)).any { it is Button && it.text.toString() == "Upload file" } }
        assertEquals(null, server.quizzes().answerFile(ann, quizId, "s1"))
    }

    @Test
    fun submittingShowsTheSummaryAndTheServerGradesTheAttempt() {
        val player = player()
        val quizId = ExamSession.getInstance().examId
        options(player)[1].performClick()
        press(player.findViewById(R.id.btn_next))
        options(player)[0].performClick()
        press(player.findViewById(R.id.btn_next))
        // q3 is numerical, so its answer is typed into the page's single text field.
        views(page(player)).filterIsInstance<android.widget.EditText>().single().setText("2.5")
        press(player.findViewById(R.id.btn_next))
        // Next on the last question opens the section summary as a dialog fragment, which counts
        // all three answered and none unvisited.
        val summary = player.supportFragmentManager.findFragmentByTag("SectionInfoDialogFragment") as DialogFragment
        val sheet = summary.requireView()
        assertEquals("3", sheet.findViewById<TextView>(R.id.tv_answered_count).text.toString())
        assertEquals("0", sheet.findViewById<TextView>(R.id.tv_not_visited_count).text.toString())
        press(sheet.findViewById(R.id.btn_submit))
        // The success dialog appears only after the server answers the submit, so this waits for
        // its title.
        AppTestSupport.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title == "Successfully submitted" } == true }
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(player.getString(R.string.answerssubmitted), shadowOf(done).message.toString())
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isFinishing)
        val attempt = server.quizzes().gradedAttempts(ann, quizId).single()
        // q1 (b) and q3 (2.5) are right, 4 marks each; q2 answered with a only counts as incorrect
        // and, having no penalty, takes nothing away: 4 + 4 = 8.
        assertEquals(8.0, attempt["marksObtained"].asDouble, 0.0)
        assertEquals(2, attempt["correctQuestions"].asInt)
        assertEquals(1, attempt["incorrectQuestions"].asInt)

        // before the quiz's minimum time, the summary refuses to submit
        val early = player(""", "galridex:submitTimeThreshold": 10""")
        press(early.findViewById(R.id.btn_next))
        press(early.findViewById(R.id.btn_next))
        press(early.findViewById(R.id.btn_next))
        val refused = (early.supportFragmentManager.findFragmentByTag("SectionInfoDialogFragment") as DialogFragment).requireView()
        assertEquals("You can submit after 10 minutes.", refused.findViewById<TextView>(R.id.tv_submit_threshold).text.toString())
        assertFalse(refused.findViewById<View>(R.id.btn_submit).isEnabled)
    }

    @Test
    fun pickingAQuizLanguageShowsTheQuestionsInIt() {
        val player = player()
        // The bar shows because the quiz declares a second language besides def.
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.language_bar).visibility)
        press(player.findViewById(R.id.language_bar))
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        val languages = views(sheet.window!!.decorView).filterIsInstance<android.widget.RadioButton>()
        // The def language is listed as "Default language" and the other by its key, hi.
        assertEquals(listOf("Default language", "hi"), languages.map { it.text.toString() })
        languages[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Picking hi reloads the question and its options from their "hi" content.
        assertTrue(questionHtml(player).contains("दो और दो?"))
        assertEquals(listOf("तीन", "चार"), options(player).map { it.text.toString() })
    }

    private companion object {
        /**
         * The bytes the provider serves, and the ones the server must hold after the upload.
         */
        val ANSWER = "Two and two make four.".toByteArray()
    }
}
