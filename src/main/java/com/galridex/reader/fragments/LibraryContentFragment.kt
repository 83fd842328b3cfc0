package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.membership.BaseAppFragment
import resources.StringRes

/**
 * The library's content pane; shows that the library has nothing to list yet.
 */
class LibraryContentFragment : BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 16).toInt()
        return TextView(requireContext()).apply {
            text = applicationLevel.getLocalizedString(StringRes.library_empty, "library_empty")
            setPadding(padding, padding, padding, padding)
        }
    }
}
