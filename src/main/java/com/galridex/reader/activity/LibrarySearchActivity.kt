package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.IntentKeys
import resources.StringRes
import search.SearchSuggestion

/**
 * Search in the library, opened on the library tab the user was on (extra POSITION, -1 without
 * tabs); shows its title and that tab.
 */
class LibrarySearchActivity : AppCompatActivity() {
    var position = -1
        private set
    private lateinit var queryText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        position = intent.getIntExtra(IntentKeys.positionExtra, -1)
        val padding = (resources.displayMetrics.density * 16).toInt()
        queryText = TextView(this).apply {
            text = ApplicationLevel.getInstance().getLocalizedString(StringRes.search, "search")
            setPadding(padding, padding, padding, padding)
        }
        setContentView(queryText)
    }

    /** Searches again for a recent search: shows it as the query. */
    fun onSuggestionSelected(suggestion: SearchSuggestion) {
        queryText.text = suggestion.text
    }
}
