/*
 * Holds the state of a quiz screen. Callers push in section summaries, a header, a language,
 * navigation flags and completion flags through setters, and screens observe them through
 * read-only StateFlow and LiveData views. setQuizSummaries is the one path that feeds both the raw
 * list and the mapped list, while setSectionSummary replaces only the raw list. The
 * SingleLiveEvent fields carry request signals for start, submit, review, finish and description
 * that callers raise and observers act on. Plain LiveData values are assigned directly, which
 * LiveData allows only on the main thread.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galridex.reader.models.LanguageOptionModel
import com.galridex.reader.models.QuizSummaryDataModel
import com.galridex.reader.models.QuizSummaryModel
import livedata.SingleLiveEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mappers.QuizSummaryMapper

class QuizViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Mapped copy of the last list given to setQuizSummaries. It is empty until then, and
     * setSectionSummary does not change it.
     */
    private val _quizSummaries =
        MutableStateFlow<List<QuizSummaryModel>>(emptyList())
    val quizSummaries: StateFlow<List<QuizSummaryModel>> = _quizSummaries.asStateFlow()

    /**
     * Maps each item one to one through QuizSummaryMapper, keeping order, and publishes the whole
     * new list at once; an empty input publishes an empty list.
     */
    private fun updateQuizSummaries(list: List<QuizSummaryDataModel>) {
        val mappedList = list.map { original ->
            QuizSummaryMapper.map(original)
        }
        _quizSummaries.value = mappedList
    }

    /**
     * A StateFlow skips values equal to the current one, so setting the same header twice notifies
     * collectors only once.
     */
    private val _headerName = MutableStateFlow("")
    val headerName: StateFlow<String> = _headerName.asStateFlow()

    private val _messageText = MutableLiveData("")
    /**
     * This field has no initial value, so reads return null and observers get nothing until
     * setLanguage runs. The same holds for _sectionSummaries and _selectedSummary.
     */
    private val _selectedLanguage = MutableLiveData<LanguageOptionModel>()
    private val _isNextEnabled = MutableLiveData(false)
    private val _isPreviousEnabled = MutableLiveData(false)
    private val _sectionSummaries = MutableLiveData<List<QuizSummaryDataModel>>()
    private val _selectedSummary = MutableLiveData<QuizSummaryDataModel>()
    private val _quizStarted = SingleLiveEvent<Boolean>()
    private val _isCompleted = MutableLiveData(false)
    private val _isSubmitted = SingleLiveEvent<Boolean>()
    private val _reviewList = MutableLiveData<List<LanguageOptionModel>>()
    private val _reviewRequested = SingleLiveEvent<Boolean>()
    private val _descriptionText = SingleLiveEvent<String>()
    private val _submitRequested = SingleLiveEvent<Boolean>()
    private val _finishRequested = SingleLiveEvent<Boolean>()

    val messageText: LiveData<String> = _messageText
    val selectedLanguage: LiveData<LanguageOptionModel> = _selectedLanguage
    val nextEnabled: LiveData<Boolean> = _isNextEnabled
    val previousEnabled: LiveData<Boolean> = _isPreviousEnabled
    val sectionSummaries: LiveData<List<QuizSummaryDataModel>> = _sectionSummaries
    val selectedSummary: LiveData<QuizSummaryDataModel> = _selectedSummary
    val quizStarted: LiveData<Boolean> = _quizStarted
    val isCompleted: LiveData<Boolean> = _isCompleted
    val isSubmitted: LiveData<Boolean> = _isSubmitted
    val reviewList: LiveData<List<LanguageOptionModel>> = _reviewList
    val reviewRequested: LiveData<Boolean> = _reviewRequested
    val descriptionText: LiveData<String> = _descriptionText
    val submitRequested: LiveData<Boolean> = _submitRequested
    val finishRequested: LiveData<Boolean> = _finishRequested

    fun setHeaderName(headerName: String) {
        _headerName.value = headerName
    }

    /**
     * Writes the raw list first and the mapped list second, so both views describe the same input
     * afterwards. For example, three sections in give three raw entries and three mapped entries.
     */
    fun setQuizSummaries(quizSummaryData: List<QuizSummaryDataModel>) {
        _sectionSummaries.value = quizSummaryData
        updateQuizSummaries(quizSummaryData)
    }

    fun setLanguage(languageKey: LanguageOptionModel) {
        _selectedLanguage.value = languageKey
    }

    fun setNextEnabled(enabled: Boolean) {
        _isNextEnabled.value = enabled
    }

    fun setPreviousEnabled(enabled: Boolean) {
        _isPreviousEnabled.value = enabled
    }

    fun setCompleted(completed: Boolean) {
        _isCompleted.value = completed
    }

    fun startQuiz() {
        _quizStarted.value = true
    }

    /**
     * Narrows sectionSummaries to this single entry while quizSummaries keeps its earlier mapped
     * list, so the two can differ afterwards.
     */
    fun setSectionSummary(quizSummaryDataModel: QuizSummaryDataModel) {
        _sectionSummaries.value = listOf(quizSummaryDataModel)
    }

    fun setSelectedSummary(quizSummaryDataModel: QuizSummaryDataModel) {
        _selectedSummary.value = quizSummaryDataModel
    }

    fun setSubmitted(subm: Boolean) {
        _isSubmitted.value = subm
    }

    fun setReviewList(list: List<LanguageOptionModel>) {
        _reviewList.value = list
    }

    fun requestReview() {
        _reviewRequested.value = true
    }

    fun setDescriptionText(description: String) {
        _descriptionText.value = description
    }

    fun requestSubmit() { _submitRequested.value = true }
    fun requestFinish() { _finishRequested.value = true }

    /**
     * Searches whatever list setQuizSummaries or setSectionSummary stored last and returns the
     * first entry whose sectionName matches exactly, or null if none does. Calling this before
     * either setter throws, because the list is still null and is asserted non-null.
     */
    fun findSummaryBySection(sectionName: String): QuizSummaryDataModel? {
        return sectionSummaries.value!!.find { it.sectionName == sectionName }
    }

}
