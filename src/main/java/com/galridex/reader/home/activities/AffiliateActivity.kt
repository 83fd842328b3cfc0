/*
 * Every change, whether a tab selection or a search action, replaces the container's fragment with
 * a new AffiliateLinksFragment. The tab and the query reach it only through its arguments, so the
 * screen's state lives in the tab bar and the search field.
 */
package com.galridex.reader.home.activities

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.fragments.AffiliateLinksFragment
import com.google.android.material.tabs.TabLayout
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * The learner's affiliate programme, opened from the home screen with no extras: their affiliate
 * links or codes (one tab each), narrowed by what the search field holds.
 */
class AffiliateActivity : AppCompatActivity() {

    private lateinit var tabs: TabLayout
    private lateinit var searchInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_affiliate)
        val app = ApplicationLevel.getInstance()
        searchInput = findViewById(IdRes.affiliate_search)
        searchInput.hint = app.getLocalizedString(StringRes.search, "search")
        // Only the search action reloads; returning false for any other action leaves it to the
        // default handling.
        searchInput.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_SEARCH).also { if (it) showLinks() }
        }
        tabs = findViewById(IdRes.affiliate_tabs)
        tabs.addTab(tabs.newTab().setText(app.getLocalizedString(StringRes.affiliatelinks, "affiliatelinks")))
        tabs.addTab(tabs.newTab().setText(app.getLocalizedString(StringRes.affiliatecodes, "affiliatecodes")))
        // The listener is added after both tabs, so the automatic selection of the first tab does
        // not call showLinks; the initial load happens below.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showLinks()
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // After recreation the fragment manager restores the fragment it had, so one is added only
        // on first creation.
        if (savedInstanceState == null) showLinks()
    }

    /** Shows the selected tab's list, searched for the query when there is one. */
    private fun showLinks() {
        val query = searchInput.text.toString().trim()
        val fragment = AffiliateLinksFragment().apply {
            arguments = Bundle().apply {
                // Position 1 is the codes tab; any other position, including -1 when nothing is
                // selected, means links.
                putBoolean("IS_LINK", tabs.selectedTabPosition != 1)
                // A blank query leaves SEARCH_QUERY out entirely.
                if (query.isNotEmpty()) putString("SEARCH_QUERY", query)
            }
        }
        supportFragmentManager.beginTransaction().replace(IdRes.affiliate_container, fragment).commit()
    }
}
