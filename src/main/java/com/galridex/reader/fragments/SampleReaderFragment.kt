/*
 * Shows one sample page as HTML in a scrolling TextView. The page is loaded off the main thread
 * with loadBookPage, using the BOOK_ID_EXIST and PAGE_ID arguments. The text is set once the load
 * finishes, and only while the view still exists.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.galridex.reader.activity.loadBookPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One page of a book's sample (arguments PAGE_ID, BOOK_ID_EXIST, POSITION), from the server. */
class SampleReaderFragment : Fragment() {
    /**
     * Other code can read this view, but only this fragment can assign it. It exists only after
     * onCreateView.
     */
    lateinit var pageView: TextView
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 16).toInt()
        pageView = TextView(requireContext()).apply { setPadding(padding, padding, padding, padding) }
        return ScrollView(requireContext()).apply { addView(pageView) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // The view lifecycle scope cancels the load when the view is destroyed, so pageView is
        // never set after that.
        viewLifecycleOwner.lifecycleScope.launch {
            // Both arguments are required, and a missing one throws NullPointerException.
            val content = withContext(Dispatchers.IO) { loadBookPage(args.getString("BOOK_ID_EXIST")!!, args.getString("PAGE_ID")!!) }
            // A null page shows as empty text.
            pageView.text = HtmlCompat.fromHtml(content ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }
}
