/*
 * Debounces text input so the search listener fires once, one second after the user stops editing.
 * Each edit first cancels the callback posted by the previous edit in onTextChanged, then posts a
 * fresh one in afterTextChanged, since Android calls them in that order.
 */
package app.community.media

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log

class SearchTextWatcher(private val listener: SearchListener) : TextWatcher {
    private var pendingRunnable: Runnable? = null

    // Delay before the search is triggered after the last change
    private val debounceMillis: Long = 1000L

    private val handler: Handler = Handler(Looper.getMainLooper())

    private var query: String = ""

    interface SearchListener {
        fun onSearch()
    }

    private fun notifyListener() {
        listener.onSearch()
    }

    override fun afterTextChanged(editable: Editable) {
        Log.e("search_afterTextChanged", editable.toString())
        val runnable = Runnable { notifyListener() }
        pendingRunnable = runnable
        // Example: with edits at 0 ms and 300 ms, the first post is removed at 300 ms, so onSearch
        // runs once, at 1300 ms, on the main thread.
        handler.postDelayed(runnable, debounceMillis)
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        val runnable = pendingRunnable
        if (runnable != null) {
            handler.removeCallbacks(runnable)
        }
        Log.e("search_afterTextChanged", charSequence.toString())
    }
}
