/*
 * Runs a course search against the API and publishes the results for the search screen.
 * searchCourses sends the query on viewModelScope. On success it passes the chapters, courses and
 * packages through the three build methods, which turn them into SearchResultSection values. The
 * combined list and the per-type item lists are written to StateFlows, and noResults reports when
 * all three lists are empty. On failure it only logs, so previously published results stay in
 * place.
 */
package app.chat2

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.models.ChapterModel
import com.galridex.reader.models.CourseModel
import com.galridex.reader.models.PackageDetail
import com.galridex.reader.models.PackageModel
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import livedata.SingleLiveEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider
import unnamed.ChapterItem
import unnamed.PackageData
import unnamed.SearchResultSection

class CourseSearchViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Starts false, so the empty-state view stays hidden until a search actually comes back with
     * nothing.
     */
    private val noResults = MutableLiveData(false)
    private val searchEvent = SingleLiveEvent<Any>()
    private val searchQueryEvent = MutableLiveData<String>()
    private val combinedResults = MutableStateFlow<List<SearchResultSection>>(emptyList())
    private val courseResults = MutableStateFlow<List<PackageData>>(emptyList())
    private val packageResults = MutableStateFlow<List<PackageData>>(emptyList())
    private val chapterResults = MutableStateFlow<List<ChapterItem>>(emptyList())
    private val _selectedTab = MutableLiveData<String>()

    fun getCombinedResultsFlow(): StateFlow<List<SearchResultSection>> = combinedResults
    fun getChapterResultsFlow(): StateFlow<List<ChapterItem>> = chapterResults
    fun getCourseResultsFlow(): StateFlow<List<PackageData>> = courseResults
    fun getPackageResultsFlow(): StateFlow<List<PackageData>> = packageResults
    fun getNoResultsLiveData(): LiveData<Boolean> = noResults
    fun getSelectedTab(): LiveData<String> = _selectedTab

    /**
     * Returns an empty "Chapters" section, never null, when the list is null or empty. courseName
     * comes from the first entry of coursesDetails, or is blank when there are none, and all of
     * coursesDetails is passed on as packageDetails.
     */
    fun buildChapterResults(chapters: List<ChapterModel>?): SearchResultSection.Chapters {

        return chapters?.takeIf { it.isNotEmpty() }
            ?.map {
                ChapterItem(
                        chapterId = it.id,
                        chapterType = it.type,
                        chapterName = it.title,
                        courseName = if(it.coursesDetails.isEmpty()) "" else it.coursesDetails[0].courseName,
                        chapterImageUrl = "",
                        packageDetails = it.coursesDetails
                )
            }
            ?.let { chapterItems -> SearchResultSection.Chapters("Chapters", chapterItems) }
            ?: SearchResultSection.Chapters("Chapters", emptyList())
    }

    /**
     * A missing publisher gives an empty label instead of "by null"; for example, publisher "X"
     * gives "by X".
     */
    private fun publisherLabel(pack: PackageModel): String =
            pack.publisher?.let { "by $it" } ?: ""

    /**
     * Returns an empty "Packages" section for null or empty input. Every item is flagged isPackage
     * = true, and its second line is the fixed text "Package" rather than a course count.
     */
    fun buildPackageResults(packages: List<PackageModel>?): SearchResultSection.Packages {

        return packages?.takeIf { it.isNotEmpty() }
                ?.map { packageModel ->
                    PackageData(
                            id = packageModel.id,
                            imageUrl = "a",
                            title = packageModel.title,
                            publisherName = publisherLabel(packageModel),
                            totalCoursesString = "Package",
                            isPackage = true,
                            coverVersion = packageModel.coverVersion
                    )
                }?.let {
                    SearchResultSection.Packages("Packages", it)
                } ?: SearchResultSection.Packages("Packages", emptyList())
    }

    /**
     * Puts a comma after every name, so a trailing comma remains: names A and B give "A,B,", and
     * null or empty input gives an empty string.
     */
    private fun packageNamesOf(packages: List<PackageDetail>?): String {

        var names = ""

        if (!packages.isNullOrEmpty()) {
            packages.forEach {
                names = "$names${it.packageName},"
            }
        }

        return names
    }

    /**
     * Works like buildPackageResults, but the publisher is interpolated directly instead of going
     * through publisherLabel. totalCoursesString holds the comma-joined package names from
     * packageNamesOf, and isPackage is false.
     */
    fun buildCourseResults(courses: List<CourseModel>?): SearchResultSection.Courses {

        return courses?.takeIf { it.isNotEmpty() }
                ?.map { courseModel ->
                    PackageData(
                            id = courseModel.id,
                            imageUrl = "a",
                            title = courseModel.title,
                            publisherName = "by ${courseModel.publisher}",
                            totalCoursesString = packageNamesOf(courseModel.packageDetails),
                            isPackage = false,
                            coverVersion = courseModel.coverVersion
                    )
                }
                ?.let { SearchResultSection.Courses("Courses", it) }
                ?: SearchResultSection.Courses("Courses", emptyList())
    }


    /**
     * Uses the LiveData value setter, so it must be called on the main thread.
     */
    fun setSelectedTab(tab: String) {

        _selectedTab.value = tab
    }

    /**
     * A new ApiInterface is created from RetrofitProvider on each call. The coroutine is tied to
     * viewModelScope, so it is cancelled when the view model is cleared.
     */
    fun searchCourses(searchQuery: String) {
        viewModelScope.launch {
            val apiService = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

            val searchRequest = HashMap<String, String>()
            searchRequest["searchQuery"] = searchQuery

            when (val response = apiService.fetchCourseSearch(searchRequest)) {

                is NetworkResponse.Success -> {
                    val data = response.body

                    // A null body counts as empty too. In that case the result flows keep their
                    // previous contents and only noResults changes.
                    if (data?.courses.isNullOrEmpty() && data?.packages.isNullOrEmpty() && data?.chapters.isNullOrEmpty()) {
                        noResults.value = true
                        return@launch
                    }

                    noResults.value = false
                    Log.e("course-search-response", data?.courses?.size.toString())

                    // Each builder accepts null and returns an empty section, so the combined list
                    // below always has three sections, in the order chapters, courses, packages.
                    val chapters = buildChapterResults(data?.chapters)
                    val courses = buildCourseResults(data?.courses)
                    val packages = buildPackageResults(data?.packages)

                    combinedResults.value = listOf(chapters, courses, packages)
                    chapterResults.value = chapters.items
                    courseResults.value = courses.items
                    packageResults.value = packages.items
                }

                is NetworkResponse.Error -> {

                    // The error branch leaves noResults and all result flows untouched.
                    Log.e("course-search-response", "error")
                }
            }
        }
    }
}
