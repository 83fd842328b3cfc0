/*
 * Shows a quiz's report in Compose and offers download, re-attempt and share actions on it.
 * onCreate reads the assessment, course, index and title from the intent and passes user and
 * course details to a QuizReportViewModel taken from ViewModelStoreHolder. It then composes a
 * screen that calls loadQuizData once and chooses between a loading indicator, a bare title bar
 * and the full report from the view model's flows. downloadReport and reattemptQuiz start an
 * AssessmentLoadTask on the thread pool with the stored fields, so they depend on onCreate having
 * run first.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.AssessmentLoadTask
import com.galridex.reader.utility.AppConfig as ApiUrls
import com.galridex.reader.utility.ViewModelStoreHolder
import app.chat2.QuizReportViewModel

class QuizReportActivity : ComponentActivity() {
    /**
     * Built on first access, which onCreate triggers through setUserInfo; the instance comes from
     * the shared ViewModelStoreHolder store, not this activity's own store.
     */
    val viewModel: QuizReportViewModel by lazy {
        createViewModel()
    }

    private var appLevel: ApplicationLevel? = null
    private var assessmentId: String? = null
    private var courseId: String? = null
    private var index: String? = null
    private var assessmentTitle: String? = null

    /**
     * Returns null for a null profileId, otherwise BASE_URL + "/profile/" + id + "/thumb?&v=" +
     * the session's profilePicVersion; for id 42 the path ends "/profile/42/thumb?&v=" followed by
     * that version. It needs appLevel, so it works only after onCreate.
     */
    fun getProfilePicUrl(profileId: String?): String? {
        return if (profileId != null) {
            ApiUrls.getApiUrl(
                "BASE_URL"
            ) + "/profile/" + profileId + "/thumb?&v=" +
                    appLevel!!.getSessionUtility().getUserJsonString("profilePicVersion")
        } else null
    }

    /**
     * Differs from reattemptQuiz only in the sixth argument, true here and false there, and in
     * passing attemptId as the last argument where reattemptQuiz passes null.
     */
    fun downloadReport(attemptId: String) {
        AssessmentLoadTask(
            this,
            assessmentTitle,
            assessmentId,
            courseId,
            "normal",
            true,
            true,
            false,
            false,
            index,
            false,
            true,
            "",
            attemptId
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /** Starts a new attempt of the quiz, and closes the report. */
    fun reattemptQuiz() {
        AssessmentLoadTask(this, assessmentTitle, assessmentId, courseId, "normal", false, true, false, false,
            index, false, true, "", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        // The task runs on the thread pool, so the report closes at once without waiting for it.
        finish()
    }

    fun shareReport() {
        val reportUrl = viewModel.assessmentReportFlow.value.reportUrl
        // With no reportUrl in the current report state, only a toast is shown and nothing is
        // shared.
        if (reportUrl != null) {
            val url =
                "https://" + appLevel?.getSessionUtility()?.getDomainName() + reportUrl
            val sendIntent = Intent()
            sendIntent.setAction(Intent.ACTION_SEND)
            sendIntent.setType("text/plain")
            sendIntent.putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(sendIntent, "Share via"))
        } else {
            Toast.makeText(this, "No Report URL found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun createViewModel(): QuizReportViewModel {
        return ViewModelProvider(
            ViewModelStoreHolder.get(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
        ).get(
            QuizReportViewModel::class.java
        )
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLevel = ApplicationLevel.getInstance()
        // ASSESSMENT_id and COURSE_ID must be present: both are unwrapped with !! below and would
        // throw NullPointerException if missing.
        assessmentId = getIntent().getStringExtra("ASSESSMENT_id")
        courseId = getIntent().getStringExtra("COURSE_ID")
        index = getIntent().getStringExtra("INDEX")
        assessmentTitle = getIntent().getStringExtra("ASSESSMENT_TITLE") ?: "Quiz Report"
        val isLiveTest = getIntent().getBooleanExtra("IS_LIVE_TEST", false)

        viewModel.setUserInfo(
            appLevel!!.userId,
            appLevel!!.getSessionUtility().firstName
        )
        viewModel.setCourseAndAssessment(courseId!!, assessmentId!!, isLiveTest)

        setContent {
            val reportState by viewModel.assessmentReportFlow.collectAsState()
            val isLoading by viewModel.isLoadingFlow.collectAsState()

            // Initial data loading
            LaunchedEffect(Unit) {
                viewModel.loadQuizData(assessmentId!!, 0, isLiveTest)
            }

            // Loading is checked first; after that the report checked depends on the mode, so a
            // live test whose liveReport is null shows only the title bar even when practiceReport
            // is set.
            if (isLoading) {
                LoadingIndicator()
            } else if ((!isLiveTest && reportState.practiceReport == null) ||
                (isLiveTest && reportState.liveReport == null)
            ) {
                ReportTitleBar(title = assessmentTitle!!)
            } else {
                QuizReportContent(title = assessmentTitle!!, viewModel = viewModel)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ViewModelStoreHolder.clear()
    }
}
