/*
 * Shows only a padded, localized no-posts-yet message as the whole feed view, built in code; no
 * posts are loaded.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.membership.BaseAppFragment
import resources.StringRes

/**
 * The community feed; shows that there are no posts yet.
 */
class CommunityFeedFragment : BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Converts 16 dp to pixels, such as 32 px at a density of 2.0.
        val padding = (resources.displayMetrics.density * 16).toInt()
        return TextView(requireContext()).apply {
            text = applicationLevel.getLocalizedString(StringRes.no_posts_yet, "no_posts_yet")
            setPadding(padding, padding, padding, padding)
        }
    }
}
