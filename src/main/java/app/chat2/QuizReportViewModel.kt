/*
 * Drives a quiz report screen. It fetches an assessment report and one page of its leaderboard
 * from the API and publishes the parts the UI reads as StateFlows and LiveData. The caller sets
 * course, assessment, mode, user info and cutoff first, because the request query maps and later
 * steps read those values. A report response is stored in _report, and the parsing steps all read
 * its assessment JSON. In live mode the live report is copied over the practice report, so the
 * attempt list, question list and cutoff check work on live data. For a live quiz, You and Average
 * rows (and, on request, a Topper row) go into a separate comparison list, which
 * sortCombinedLeaderboard then orders.
 */
package app.chat2

import android.app.Application
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.livedata.StateLiveData
import net.brimeza.RetrofitProvider
import app.quiz.report.applyAttemptStats
import app.quiz.report.markAnswers
import app.quiz.report.parseJsonObject
import app.quiz.report.parseQuestions
import com.galridex.reader.models.AssessmentReportResponse
import com.galridex.reader.models.AttemptDataModel
import com.galridex.reader.models.QuizLeaderboardData
import com.galridex.reader.models.QuizLeaderboardResponse
import com.galridex.reader.models.QuizQuestionData
import com.galridex.reader.models.UserAssessmentLevelReportData
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Holds all report state for one quiz, and every loader launches in viewModelScope, so work stops
 * when the ViewModel is cleared.
 */
class QuizReportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The current leaderboard page, which the last successful leaderboard call replaces.
     * addTopperRow takes its first row.
     */
    private val _leaderboard = MutableStateFlow<List<QuizLeaderboardData>>(emptyList())

    /**
     * The comparison rows, each with a type of You, Avg or Topper. The add methods append rows and
     * never clear the list.
     */
    private val _combinedLeaderboard = MutableStateFlow<List<QuizLeaderboardData>>(emptyList())

    /**
     * Attempt whose question-level report is shown. Null until a report loads, and
     * computeQuestionLevelReport needs it set to an attempt that exists.
     */
    private val _selectedAttemptId = MutableStateFlow<String?>(null)

    /**
     * Empty means the report shows percentage. Otherwise the You and Avg rows carry percentile in
     * the percentile field.
     */
    private val _templateType = MutableStateFlow("")

    private val _report = MutableStateFlow<AssessmentReportResponse>(AssessmentReportResponse(null))

    private val _quizLeaderboardDetail = MutableStateFlow<QuizLeaderboardResponse>(QuizLeaderboardResponse(null))
    val leaderboardFlow get() = _quizLeaderboardDetail.asStateFlow()

    /**
     * Starts true so the screen shows loading before the first fetch. Only loadQuizData changes
     * it.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoadingFlow: StateFlow<Boolean> = _isLoading
    /**
     * LiveData twin of the loading flag, toggled by both loadQuizData and loadQuizReport.
     */
    private val _isLoadingLive = MutableLiveData(true)
    /**
     * A Kotlin property named isLoadingLiveData would get the Java getter isLoadingLiveData().
     * This renames it to getIsLoadingLiveData.
     */
    @get:JvmName("getIsLoadingLiveData")
    val isLoadingLiveData: LiveData<Boolean> get() = _isLoadingLive
    /**
     * Defaults to true when the quiz JSON has no leaderboard key, as parseTemplateAndLeaderboard
     * reads it.
     */
    private val _showLeaderboard = MutableStateFlow(true)
    val showLeaderboard: StateFlow<Boolean> = _showLeaderboard

    private val _downloadReport = MutableStateFlow(true)
    val downloadReport: StateFlow<Boolean> = _downloadReport

    private val _courseId = MutableStateFlow("")
    val courseId: StateFlow<String> = _courseId

    private val _assessmentId = MutableStateFlow("")
    val assessmentId: StateFlow<String> = _assessmentId

    private val _isLiveMode = MutableStateFlow(false)
    val liveModeFlow: StateFlow<Boolean> = _isLiveMode

    private val _showSectionGrouping = MutableStateFlow(false)
    val showSectionGroupingFlow: StateFlow<Boolean> = _showSectionGrouping
    private val _showRank = MutableStateFlow(false)
    val showRank: StateFlow<Boolean> = _showRank

    /**
     * Sum of maxQuestions over the section groups. It is updated only when section grouping is on.
     */
    private val _sectionQuestionTotal = MutableStateFlow(0)
    val sectionQuestionTotal: StateFlow<Int> = _sectionQuestionTotal

    /**
     * One-based page number as Compose State, set by setCurrentPage.
     */
    private val _leaderboardPage = mutableStateOf(1)
    val currentPage: State<Int> = _leaderboardPage
    private val _resultList = MutableLiveData<List<QuizQuestionData>>()

    val questionList :  LiveData<List<QuizQuestionData>>  get() = _resultList
    private val _quizQuestionsFlow = MutableStateFlow<List<QuizQuestionData>>(emptyList())
    private var first_name : String = ""
    private var user_id : String = ""

    /**
     * Zero turns the below-cutoff check off, as updateBelowCutoff returns false for it.
     */
    private var cutoffPercentage: Double = 0.0
    private val _belowCutoff = StateLiveData<Boolean>()
    val belowCutoffLiveData: LiveData<Boolean> get() = _belowCutoff


    /**
     * Full load. The report and the first five leaderboard rows are requested at the same time
     * with async, then handled in order, report first. In live mode, parseTemplateAndLeaderboard
     * runs before addUserRow and computeAverageRow, since both read _templateType. Any exception,
     * such as a null body hitting !!, skips the rest of the block and lands in the catch. The
     * finally block still clears both loading flags.
     */
    fun loadQuizData(assessmentId: String , lbPageNo: Int , isLiveMode: Boolean) {

        viewModelScope.launch {
            _isLoading.value = true
            _isLoadingLive.value = true
            try {
                val apiService =
                    RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

                // Prepare both calls
                val reportCall = async {
                    // The path argument is the method parameter. The query map reads
                    // _assessmentId, so setCourseAndAssessment must run first.
                    apiService.fetchQuizReportDetail(
                        assessmentId,
                        hashMapOf("assessmentId" to _assessmentId.value, "courseId" to _courseId.value)
                    )
                }
                val leaderboardCall = async {
                    apiService.fetchQuizLeaderboardDetail(
                        _assessmentId.value,
                        hashMapOf(
                            "assessmentId" to _assessmentId.value,
                            "courseId" to _courseId.value,
                            "limit" to "5",
                            "skip" to "0"
                        )
                    )
                }

                // Await both calls
                val reportResponse = reportCall.await()
                val quizLeaderboardResponse = leaderboardCall.await()

                // Handle Report Response
                when (reportResponse) {
                    is NetworkResponse.Success -> {
                        Log.e("quizReport api response", "success")
                        _report.value = reportResponse.body!!
                        if(_isLiveMode.value) {
                            // Copying liveReport into practiceReport makes every later
                            // practiceReport reader use live data.
                            _report.value.practiceReport = _report.value.liveReport
                            parseTemplateAndLeaderboard()
                            addUserRow(_report.value.liveReport?.rank)
                            computeAverageRow()
                        }
                        parseDownloadFlag()
                        // Attempts sort oldest first. With three attempts, the last index 2 is the
                        // newest, so it becomes the selected one.
                        val allAttempt = toAttemptDataModels(_report.value.practiceReport!!.userAssessmentLevelReports!!)
                        _attempts.value = allAttempt
                        selectAttempt(allAttempt[allAttempt.size - 1 ].attemptId)
                        parseSectionGrouping()
                        computeQuestionLevelReport()
                    }
                    is NetworkResponse.Error -> {
                        Log.e("quizReport api response", "error")
                    }
                }

                // Handle Leaderboard Response
                when (quizLeaderboardResponse) {
                    is NetworkResponse.Success -> {
                        // The leaderboard step runs only if the report step did not throw.
                        _quizLeaderboardDetail.value = quizLeaderboardResponse.body!!
                       _leaderboard.value = _quizLeaderboardDetail.value.data!!
                    }
                    is NetworkResponse.Error -> {
                        Log.e("quizLeaderboard api response", "error")
                    }
                }

            } catch (e: Exception) {
                Log.e("fetchQuizData", "Error: ${e.localizedMessage}")
            } finally {
                _isLoading.value = false
                _isLoadingLive.value = false
            }
        }
    }

    /**
     * Lighter reload for the cutoff result. It fetches the same two responses but only stores the
     * report, runs updateBelowCutoff and replaces the leaderboard page. It toggles only the
     * LiveData loading flag.
     */
    fun loadQuizReport(assessmentId: String , lbPageNo: Int , isLiveMode: Boolean) {

        viewModelScope.launch {
            _isLoadingLive.value = true
            try {
                val apiService =
                    RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

                // Prepare both calls
                val reportCall = async {
                    apiService.fetchQuizReportDetail(
                        assessmentId,
                        hashMapOf("assessmentId" to _assessmentId.value, "courseId" to _courseId.value)
                    )
                }
                val leaderboardCall = async {
                    apiService.fetchQuizLeaderboardDetail(
                        _assessmentId.value,
                        hashMapOf(
                            "assessmentId" to _assessmentId.value,
                            "courseId" to _courseId.value,
                            "limit" to "5",
                            "skip" to "0"
                        )
                    )
                }

                // Await both calls
                val reportResponse = reportCall.await()
                val quizLeaderboardResponse = leaderboardCall.await()

                // Handle Report Response
                when (reportResponse) {
                    is NetworkResponse.Success -> {
                        Log.e("quizReport api response", "success")
                        _report.value = reportResponse.body!!
                        if(_isLiveMode.value) {
                            // Done before updateBelowCutoff, so that in live mode the check uses
                            // the live attempts.
                            _report.value.practiceReport = _report.value.liveReport
                        }
                        updateBelowCutoff()
                    }
                    is NetworkResponse.Error -> {
                        Log.e("quizReport api response", "error")
                    }
                }

                // Handle Leaderboard Response
                when (quizLeaderboardResponse) {
                    is NetworkResponse.Success -> {
                        _quizLeaderboardDetail.value = quizLeaderboardResponse.body!!
                        _leaderboard.value = _quizLeaderboardDetail.value.data!!
                    }
                    is NetworkResponse.Error -> {
                        Log.e("quizLeaderboard api response", "error")
                    }
                }

            } catch (e: Exception) {
                Log.e("fetchQuizData", "Error: ${e.localizedMessage}")
            } finally {
                _isLoadingLive.value = false
            }
        }
    }

    /**
     * Fetches five leaderboard rows starting at skip and replaces _leaderboard. The comparison
     * rows are left as they are.
     */
    fun loadLeaderboardPage(skip: Int) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

                val response = apiService.fetchQuizLeaderboardDetail(
                    _assessmentId.value,
                    hashMapOf(
                        "assessmentId" to _assessmentId.value,
                        "courseId" to _courseId.value,
                        "limit" to "5",
                        "skip" to skip.toString()
                    )
                )

                when (response) {
                    is NetworkResponse.Success -> {
                        _quizLeaderboardDetail.value = response.body!!
                        _leaderboard.value = _quizLeaderboardDetail.value.data!!
                    }
                    is NetworkResponse.Error -> Log.e("quizReport api response", "error")
                }
            } catch (e: Exception) {
                // failures while paging the leaderboard are ignored
            }
        }
    }

    /**
     * Page numbers are one-based with five rows per page. Page 3 gives skip (3 - 1) * 5 = 10,
     * which fetches rows 11 to 15. The page value is set at once, before the fetch finishes.
     */
    fun setCurrentPage(page : Int){

        if (page == 1) {
            loadLeaderboardPage(0)
        } else {
            loadLeaderboardPage(skip = (page - 1) * 5)
        }
        _leaderboardPage.value = page

    }


    /**
     * Must be called before any load, since the request maps and the live-mode branches read these
     * three values.
     */
    fun setCourseAndAssessment(
        courseId: String,
        assessmentId: String,
        isLive: Boolean
    ) {
        _courseId.value = courseId
        _assessmentId.value = assessmentId
        _isLiveMode.value = isLive
    }

    /**
     * Reads the template type and leaderboard switch from the assessment's question JSON. A
     * missing key gives an empty template type and a shown leaderboard.
     */
    fun parseTemplateAndLeaderboard() {
        val qObj = parseJsonObject(_report.value.assessment?.questionResObject.toString())
        _templateType.value = qObj.optString("galridex:quizTemplateType", "")
        _showLeaderboard.value = qObj.optBoolean("galridex:leaderboard", true)
    }

    /**
     * Example: two groups with maxQuestions 10 and 15 give a total of 25. A group with no
     * maxQuestions counts as 0.
     */
    fun parseSectionGrouping() {
        val qObj = parseJsonObject(_report.value.assessment?.questionResObject.toString())
        _showSectionGrouping.value = qObj.optBoolean("galridex:showSectionGrouping", false)
        _showRank.value = qObj.optBoolean("galridex:showRank", false)
        if (_showSectionGrouping.value) {
            val arr = qObj.optJSONArray("galridex:SectionGrouping")
            var total = 0
            for (i in 0 until arr.length()) {
                total += arr.optJSONObject(i)?.optInt("maxQuestions", 0) ?: 0
            }
            _sectionQuestionTotal.value = total
        }
    }

    private fun parseDownloadFlag() {
        val qObj = parseJsonObject(_report.value.assessment?.questionResObject.toString())
        _downloadReport.value = qObj.optBoolean("galridex:downloadReport" , true)
    }

    /**
     * Finds the question-level report of the selected attempt, parses the questions from the
     * assessment JSON, adds the attempt stats and marks the correct and incorrect ids. The result
     * goes to both the LiveData and the StateFlow. The !! calls throw when there is no practice
     * report or no report for the selected attempt.
     */
    fun computeQuestionLevelReport() {
        val selectedQuestionReport =  _report.value.practiceReport!!.userQuestionLevelReports?.find { it.attemptId == _selectedAttemptId.value }
        Log.e("ASSESSMENT" , _report.value.assessment.toString())
        val questions = parseQuestions(_report.value.assessment?.questionResObject)
        val questionsWithAttemptStats = applyAttemptStats(selectedQuestionReport!!.userQuestionReport, questions)
        val finalQuestions = markAnswers(questionsWithAttemptStats, selectedQuestionReport!!.correctQuestionIds, selectedQuestionReport!!.incorrectQuestionIds)
        _resultList.value = finalQuestions
       _quizQuestionsFlow.value = finalQuestions
    }
    private val _attempts = MutableStateFlow<List<AttemptDataModel>>(emptyList())

    /**
     * Gives the You row its user id and name, so it must run before a live loadQuizData.
     */
    fun setUserInfo(userIdValue: String, userNameValue: String) {
        this.user_id = userIdValue
        this.first_name = userNameValue
    }

    /** A new quiz's cutoff: the last quiz's below-cutoff flag is cleared until this quiz's report says. */
    fun setCutoffPercentage(value: Double) {
        cutoffPercentage = value
        _belowCutoff.value = false
    }

    /**
     * Compares the latest attempt by creation date, not the selected one. With a cutoff of 40, a
     * latest attempt of 35 gives true. A null percentage counts as 0, so it gives true for any
     * nonzero cutoff.
     */
    fun updateBelowCutoff() {
        // If cutoff 0, always false
        if (cutoffPercentage == 0.0) {
            _belowCutoff.value = false
            return
        }

        _belowCutoff.value =
            (findLatestAttempt(_report.value.practiceReport?.userAssessmentLevelReports!!).percentage ?: 0.0) < cutoffPercentage
    }

    /**
     * Builds the You row from the first live assessment-level report. A null rank becomes 0. The
     * percentile field takes the percentage when _templateType is empty, otherwise the percentile.
     */
    private fun addUserRow(rank: Int?) {
        val user = _report.value.liveReport!!.userAssessmentLevelReports!![0]

        val userData = QuizLeaderboardData()
        userData.type="You"
        userData.userId = this.user_id
        userData.rank =rank ?: 0
        userData.fname = this.first_name
        userData.marksObtained = user.marksObtained
        userData.percentile =  if (_templateType.value.isEmpty())  user.percentage  else user.percentile
        userData.totalTime =   user.totalTime.toLong()
        userData.correctQuestions =  user.correctQuestions.toInt()
        userData.incorrectQuestions =  user.incorrectQuestions.toInt()
        userData.skippedQuestions = user.skippedQuestions?.toInt() ?: 0
        userData.accuracy = user.accuracy

        _combinedLeaderboard.value = _combinedLeaderboard.value.toMutableList().apply {
            add(userData)
        }
    }

    /**
     * Builds the Avg row from the live report's average figures, and each missing figure becomes
     * 0. Percentage or percentile is chosen the same way as in addUserRow.
     */
    private fun computeAverageRow() {

        val average = _report.value.liveReport!!.averagePerformanceReports;

        val avgData = QuizLeaderboardData()
        avgData.type = "Avg"
        avgData.marksObtained  = average?.marksObtained ?: 0.0
        avgData.percentile =  if (_templateType.value.isEmpty())   average?.percentage ?: 0.0 else average?.percentile ?: 0.0
        avgData.totalTime =   average?.totalTime?.toLong() ?: 0L
        avgData.correctQuestions =   average?.correctQuestions?.toInt() ?: 0
        avgData.incorrectQuestions =  average?.incorrectQuestions?.toInt() ?: 0
        avgData.skippedQuestions = average?.skippedQuestions?.toInt() ?: 0
        avgData.accuracy = average?.accuracy ?: 0.0

        _combinedLeaderboard.value = _combinedLeaderboard.value.toMutableList().apply {
            add(avgData)
        }
    }

    /**
     * Uses the first row of the current leaderboard page as the topper. Does nothing when the page
     * is empty or the topper row is there already (the comparison asks for it each time it is drawn).
     */
    fun addTopperRow() {
        val top = _leaderboard.value
        if (top.isEmpty() || _combinedLeaderboard.value.any { it.type == "Topper" }) return
        // This is the same object held in _leaderboard's list, so the changes below also show in
        // that page's first row.
        val topper = top[0]
            topper.percentile = 100.0
            topper.type  = "Topper"
            topper.totalTime  = topper.totalTime ?: 0
            topper.accuracy = computeAccuracy(topper)
        _combinedLeaderboard.value = _combinedLeaderboard.value.toMutableList().apply {
            add(topper)
        }
    }

    /**
     * Two rows are ordered by typeOrder, where You comes before Avg and anything else comes last.
     * Larger lists are ordered by rankOrder. The sort is stable, so rows of the same type keep
     * their order. Example: Topper, Avg, You becomes You, Avg, Topper.
     */
    fun sortCombinedLeaderboard() {

        val sorted = if (_combinedLeaderboard.value.size == 2) {
            _combinedLeaderboard.value.sortedWith(
                compareBy { row ->
                    typeOrder(row.type, 2)
                }
            )
        } else {
            _combinedLeaderboard.value.sortedWith(
                compareBy { row ->
                    rankOrder(row.type)
                }
            )
        }

        _combinedLeaderboard.value = sorted
    }


    /**
     * Matching ignores case, and a null type takes the fallback.
     */
    private fun typeOrder(type: String?, fallback: Int): Int =
        when (type?.lowercase()) {
            "you" -> 0
            "avg" -> 1
            else -> fallback
        }


    private fun rankOrder(type: String?): Int =
        when (type?.lowercase()) {
            "you" -> 0
            "avg" -> 1
            "topper" -> 2
            else -> 3
        }

    /**
     * Gives the percent correct of the attempted questions, using integer division before the
     * conversion to Double. Example: 2 correct and 1 incorrect give 200 / 3 = 66, so 66.0. With
     * nothing attempted it gives 0.0.
     */
    private fun computeAccuracy(data: QuizLeaderboardData):Double{
        val attempted = (data.correctQuestions ?: 0) + (data.incorrectQuestions ?: 0)
        return if (attempted > 0) ((data.correctQuestions ?: 0) * 100 / attempted).toDouble() else 0.0
    }

    /**
     * Recomputes the question list for the chosen attempt. The report must already be loaded.
     */
    fun selectAttempt(attemptId: String) {
        _selectedAttemptId.value = attemptId
        computeQuestionLevelReport()
    }

    /**
     * Gives 0.0 when no report is loaded or no attempt matches the selected id.
     */
    private fun findSelectedAttemptPercentage(): Double {
        return (_report.value.practiceReport?.userAssessmentLevelReports?.find { it.attemptId == _selectedAttemptId.value })?.percentage ?: 0.0
    }

    /**
     * Picks the first message whose whole-number min and max bounds contain the selected attempt's
     * percentage. Both bounds count as a match. Example: with ranges 0 to 50 and 51 to 100, a
     * score of 72.5 gets the second message. A score of 50.5 matches neither, so the result is
     * empty. The result is also empty when custom messages are switched off.
     */
    fun getCustomMessage(): String {
        val qObj = parseJsonObject(_report.value.assessment?.questionResObject.toString())
        if (!qObj.optBoolean("galridex:showCustomMessages", false)) return ""
        val percentage = findSelectedAttemptPercentage().coerceAtLeast(0.0)
        val arr = qObj.getJSONArray("galridex:customMessages")
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val min = obj.optInt("min", 0)
            val max = obj.optInt("max", 0)
            if (percentage >= min && percentage <= max) {
                return obj.optString("msg", "")
            }
        }
        return ""
    }

    /**
     * Names attempts by their position in creation order, so the oldest is Attempt 1. Entries with
     * a null date sort first.
     */
    fun toAttemptDataModels(userReportData: List<UserAssessmentLevelReportData>): List<AttemptDataModel> {
        return userReportData.sortedBy { it.createdDate?.date }   // sort ascending
            .mapIndexed { index, item ->
                AttemptDataModel(
                    attemptId = item.attemptId,
                    attemptName = "Attempt ${index + 1}"
                )
            }
    }

    /**
     * Sorts oldest first and takes the last entry. An empty list throws IndexOutOfBoundsException.
     */
    fun findLatestAttempt(userReportData: List<UserAssessmentLevelReportData>): UserAssessmentLevelReportData =
        userReportData.sortedBy { it.createdDate?.date }.get(userReportData.size -1)
    /**
     * Reads the LiveData's current value. It returns null before a question list is computed or
     * when no question has that id.
     */
    fun getQuestionData(quesId: String): QuizQuestionData? {
        val list = questionList.value
        return list?.find { it.id == quesId }
    }

    val attemptListFlow get() = _attempts.asStateFlow()
    /**
     * Same list as the leaderboard page. Its first row is the one addTopperRow uses.
     */
    val topperFlow get() = _leaderboard.asStateFlow()
    val combinedLeaderboardFlow get() = _combinedLeaderboard.asStateFlow()
    val assessmentReportFlow get() = _report.asStateFlow()
    val templateTypeFlow: StateFlow<String> get() = _templateType
    val selectedAttemptIdFlow: StateFlow<String?> get() = _selectedAttemptId
    val questionResultsFlow get() = _quizQuestionsFlow.asStateFlow()

    /** The section-wise report shows when the quiz groups its questions by section. */
    val showSectionReportFlow: StateFlow<Boolean> get() = _showSectionGrouping

    /** The leaderboard shows for a live quiz whose leaderboard is on: it ranks the live attempts. */
    val showActionsFlow: StateFlow<Boolean> =
        combine(_isLiveMode, _showLeaderboard) { live, shown -> live && shown }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** The performance comparison (You, Average, Topper) shows for a live quiz. */
    val showExtraActionFlow: StateFlow<Boolean> get() = _isLiveMode

    /** Whether the user may take the quiz again, as the report says. */
    val canReattemptFlow: StateFlow<Boolean> =
        _report.map { it.canReattempt == true }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
}
