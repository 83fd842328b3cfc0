/*
 * Shows the package results held by the activity-scoped CourseSearchViewModel as a Compose list,
 * and opens MyPackageCoursesActivity for the package tapped. The fragment's view is a ComposeView
 * whose content collects the results flow, so each new emission recomposes the list.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galridex.reader.activity.MyPackageCoursesActivity
import app.chapter.PackageList
import unnamed.PackageData
import app.chat2.CourseSearchViewModel

class PackageListFragment : Fragment() {

    private lateinit var librarySearchViewModel: CourseSearchViewModel

    @Composable
    private fun renderPackageList() {
        // collectAsState starts from the flow's current value and recomposes this function
        // whenever the flow emits a new list.
        val packageResultsState = librarySearchViewModel.getPackageResultsFlow().collectAsState()
        val packages = unwrapPackageList(packageResultsState)

        PackageList(
            packages = packages,
            onPackageClick = { packageData -> launchPackageCourses(packageData) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        librarySearchViewModel =
            ViewModelProvider(requireActivity()).get(CourseSearchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        setContent {
            renderPackageList()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun unwrapPackageList(state: State<*>): List<PackageData> =
        state.value as List<PackageData>

    private fun launchPackageCourses(packageData: PackageData) {
        // The receiving activity gets the package id and title under the PACKAGE_ID and
        // PACKAGE_TITLE extra keys.
        val intent = Intent(requireContext(), MyPackageCoursesActivity::class.java).apply {
            putExtra("PACKAGE_ID", packageData.id)
            putExtra("PACKAGE_TITLE", packageData.title)
        }
        startActivity(intent)
    }
}
