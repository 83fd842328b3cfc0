/*
 * Hosts two tabs on a ViewPager: the annotations list and the bookmarks list, each given the book
 * id from the launching intent. The fragments call back into openPage and notifyAnnotationDeleted.
 * Both methods set the result that the reader receives, and both include the running list of
 * deleted annotation ids.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.fragments.AnnotationsFragment
import com.galridex.reader.fragments.BookmarksFragment
import com.google.android.material.tabs.TabLayout
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * A book's annotations and bookmarks in two tabs (extra BOOK_ID_EXIST). The page one of them
 * opens goes back to the reader as GO_TO_PAGE; the ids of deleted annotations go back as
 * DELETED_ANNOTATIONS.
 */
class AnnotationsActivity2 : AppCompatActivity() {
    /**
     * Grows with each deletion for the life of the activity and is sent whole with every result.
     */
    private val deletedAnnotations = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_annotations)
        val bookId = intent.getStringExtra("BOOK_ID_EXIST")
        val app = ApplicationLevel.getInstance()
        val titles = listOf(app.getLocalizedString(StringRes.annotations, "annotations"), app.getLocalizedString(StringRes.bookmarks, "bookmarks"))
        val pager = findViewById<ViewPager>(IdRes.annotations_pager)
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment reaches
        // RESUMED.
        pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2
            override fun getPageTitle(position: Int) = titles[position]
            // Position 0 is annotations and any other position is bookmarks. Each new fragment
            // gets the book id in its arguments, which may be null when the extra is missing.
            override fun getItem(position: Int): Fragment =
                (if (position == 0) AnnotationsFragment() else BookmarksFragment()).apply { arguments = bundleOf("BOOK_ID_EXIST" to bookId) }
        }
        // Builds the two tabs from the adapter's page titles and keeps them in step with swipes.
        findViewById<TabLayout>(IdRes.annotations_tabs).setupWithViewPager(pager)
    }

    /** Goes back to the reader at [pageIndex]. */
    fun openPage(pageIndex: String) {
        // RESULT_FIRST_USER marks a navigation result, while RESULT_OK marks deletions only. The
        // deleted ids go along here too, so none are lost when a page is opened.
        setResult(RESULT_FIRST_USER, Intent().putExtra("GO_TO_PAGE", pageIndex).putStringArrayListExtra("DELETED_ANNOTATIONS", deletedAnnotations))
        finish()
    }

    fun notifyAnnotationDeleted(annotationId: String) {
        deletedAnnotations.add(annotationId)
        // The result is set again on each deletion. If the user simply backs out, the reader still
        // receives the full list.
        setResult(RESULT_OK, Intent().putStringArrayListExtra("DELETED_ANNOTATIONS", deletedAnnotations))
    }
}
