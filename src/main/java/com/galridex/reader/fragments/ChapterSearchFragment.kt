/*
 * Shows chapter search results as a Compose list and opens the course table of contents for a
 * tapped chapter. The view model comes from the host activity, so this fragment reads the same
 * search state as other fragments in that activity. onCreateView redraws the list each time the
 * chapter results flow emits. Each tap goes to launchChapterToc, which builds the launch intent
 * from the chapter's first course entry.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chapter.drawChapterList
import app.chat2.CourseSearchViewModel
import com.galridex.reader.activity.CourseTocActivity2
import unnamed.ChapterItem

class ChapterSearchFragment: Fragment() {

    private lateinit var librarySearchViewModel: CourseSearchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to requireActivity() rather than this fragment, so the results outlive the
        // fragment and are shared with its siblings.
        librarySearchViewModel = ViewModelProvider(requireActivity())[CourseSearchViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // collectAsState makes this block recompose with the new list whenever the flow
                // emits.
                val chapterResults = librarySearchViewModel.getChapterResultsFlow().collectAsState().value
                drawChapterList(chapterResults) { chapterData ->
                    launchChapterToc(chapterData)
                }
            }
        }
    }

    private fun launchChapterToc(chapterData: ChapterItem) {
        // A chapter with null or empty courseDetails gets only a toast. Otherwise only index 0 is
        // used, even if several courses are listed.
        if (chapterData.courseDetails?.isNotEmpty() == true) {
            val intent = Intent(requireContext(), CourseTocActivity2::class.java)
            intent.putExtra("IS_DOWNLOADED", false)
            intent.putExtra("IS_ITEM_DOWNLOADABLE", false)
            intent.putExtra("TITLE", chapterData.courseDetails[0].courseName)
            intent.putExtra("COURSE_ID", chapterData.courseDetails[0].courseId)
            intent.putExtra("IS_SAMPLE", false)
            // Unlike the package search screen, this also passes the chapter's openItem.
            intent.putExtra("OPEN_ITEM", chapterData.openItem)
            intent.putExtra("COURSE_TYPE", "normal")
            startActivity(intent)
        } else {
            Toast.makeText(requireContext(), "No item found", Toast.LENGTH_SHORT).show()
        }
    }
}
