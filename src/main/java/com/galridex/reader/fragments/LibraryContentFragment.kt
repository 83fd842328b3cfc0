/*
 * Inflates the content layout and fills its pager with the library tabs' adapter. The adapter is
 * built on the child fragment manager, so the tab fragments belong to this fragment and are
 * removed along with it.
 */
package com.galridex.reader.fragments

import adapters.LibraryPagerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.membership.BaseAppFragment
import com.google.android.material.tabs.TabLayout
import resources.IdRes
import resources.LayoutRes
import tabs.LibraryTab

/**
 * The library's content pane: the user's eBooks in the library tabs (Recent, Downloaded,
 * All eBooks).
 */
class LibraryContentFragment : BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutRes.fragment_library_content, container, false)
        val pager = view.findViewById<ViewPager>(IdRes.library_books_pager)
        pager.adapter = LibraryPagerAdapter(childFragmentManager, LibraryTab.LIBRARY.name, null)
        // The tab strip takes its tabs and their titles from the pager's adapter.
        view.findViewById<TabLayout>(IdRes.library_books_tabs).setupWithViewPager(pager)
        return view
    }
}
