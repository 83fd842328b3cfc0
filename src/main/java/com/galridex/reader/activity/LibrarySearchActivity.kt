/*
 * Drives a single WebinarSearchFragment placed in the results area. A search from the keyboard or
 * a picked recent search is stored in the session's recent list, the suggestions are hidden, the
 * results are shown and the query goes to the fragment. The tab position is read here but the
 * search does not use it.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.SearchSuggestionAdapter
import com.galridex.reader.fragments.WebinarSearchFragment
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.utility.IntentKeys
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import search.SearchSuggestion

/**
 * Search in the library, opened on the library tab the user was on (extra POSITION, -1 without
 * tabs): a query runs WebinarSearchFragment's session search, the library's only search, on any
 * tab. Before a search the recent searches are offered; picking one searches again.
 */
class LibrarySearchActivity : BaseActivity() {
    var position = -1
        private set
    private lateinit var queryInput: EditText
    private lateinit var suggestions: RecyclerView
    private lateinit var results: View
    /**
     * Created with the activity, so search can reach it from the first query on.
     */
    private val searchFragment = WebinarSearchFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        position = intent.getIntExtra(IntentKeys.positionExtra, -1)
        setContentView(LayoutRes.activity_library_search)
        queryInput = findViewById(IdRes.search_query)
        suggestions = findViewById(IdRes.search_suggestions)
        results = findViewById(IdRes.search_results)
        queryInput.hint = applicationLevel.getLocalizedString(StringRes.search, "search")
        queryInput.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Any editor action runs the search, and returning true stops the keyboard's default
        // handling.
        queryInput.setOnEditorActionListener { v, _, _ ->
            search(v.text.toString().trim())
            true
        }
        // Recent searches are read once, when the screen opens.
        val recent = sessionUtility.recentWebinarSearches.map { SearchSuggestion(it) }
        suggestions.layoutManager = LinearLayoutManager(this)
        suggestions.adapter = SearchSuggestionAdapter(this, ArrayList(recent), true)
        supportFragmentManager.beginTransaction().replace(IdRes.search_results, searchFragment).commit()
    }

    /** Runs a recent search again. */
    fun onSuggestionSelected(suggestion: SearchSuggestion) {
        // The chosen text goes into the field so the user can see what was searched.
        queryInput.setText(suggestion.text)
        search(suggestion.text)
    }

    private fun search(query: String) {
        // A query that is blank after trimming is ignored and not stored.
        if (query.isEmpty()) return
        // Stored before searching, so even a search that finds nothing is offered again next time.
        sessionUtility.addRecentWebinarSearch(query)
        suggestions.visibility = View.GONE
        results.visibility = View.VISIBLE
        searchFragment.searchSessions(query)
    }
}
