/*
 * Shows course search results as a Compose list and opens the table of contents of a tapped
 * course. It follows the same pattern as chapter search: an activity-scoped view model, a list
 * redrawn on each emission of the course results flow, and a tap handler that starts
 * CourseTocActivity2.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chapter.renderCourseList
import app.chat2.CourseSearchViewModel
import com.galridex.reader.activity.CourseTocActivity2
import unnamed.PackageData

class PackageSearchFragment: Fragment() {

    private lateinit var librarySearchViewModel: CourseSearchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model comes from the activity, so the search results are shared with the other
        // search fragments there.
        librarySearchViewModel = ViewModelProvider(requireActivity())[CourseSearchViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // The list recomposes whenever getCourseResultsFlow emits.
                val courseResults = librarySearchViewModel.getCourseResultsFlow().collectAsState().value
                renderCourseList(courseResults) { packageData ->
                    launchCourseToc(packageData)
                }
            }
        }
    }

    private fun launchCourseToc(packageData: PackageData) {

        // Every tap launches the activity without any check. Title and course id come straight
        // from packageData, and no OPEN_ITEM extra is passed.
        val intent = Intent(requireContext(), CourseTocActivity2::class.java)
        intent.putExtra("IS_DOWNLOADED", false)
        intent.putExtra("IS_ITEM_DOWNLOADABLE", false)
        intent.putExtra("TITLE", packageData.title)
        intent.putExtra("COURSE_ID", packageData.courseId)
        intent.putExtra("IS_SAMPLE", false)
        intent.putExtra("COURSE_TYPE", "normal")
        startActivity(intent)

    }
}
