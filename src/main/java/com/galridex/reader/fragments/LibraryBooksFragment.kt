/*
 * Serves one library tab whose data source is chosen by its title. The sources are the recent list
 * from the session, the stored offline list filtered to books this device holds, or pages of the
 * user's books fetched from the server. Each is mapped into book entities by the same JSON mapping
 * and handed to the list adapter, which also reports download state. Flags in LibraryState decide
 * whether a tab reloads when it is shown again. Opening a book leads to the reader, the PDF viewer
 * or the sample screen, and every full read is recorded as a recent book first.
 */
package com.galridex.reader.fragments

import adapters.BookListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiClient
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BookReaderActivity
import com.galridex.reader.activity.BookSampleActivity
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.utility.AppConfig
import com.galridex.reader.utility.SessionUtility
import com.rajat.pdfviewer.PdfViewerActivity
import com.rajat.pdfviewer.util.saveTo
import gg.BookStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import java.io.File
import java.io.IOException

/**
 * One eBook tab of the library (argument TAB_TITLE): "Recent" lists the books the user opened
 * last (kept on the device), "Downloaded" the books stored for offline reading, "All eBooks" the
 * user's books on the server (users/{id}/books), two pages first and the rest when the list is
 * scrolled to its end. Opens a book in the reader its type asks for.
 */
class LibraryBooksFragment : Fragment(), BookListAdapter.BookClickListener {

    /** The tab this list is: "Recent", "Downloaded" or "All eBooks". */
    @JvmField
    var currentTab = ""
    private lateinit var adapter: BookListAdapter
    private lateinit var emptyMessage: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Read from the application object each time, so it follows the current user rather than the
     * one at creation.
     */
    private val userId get() = ApplicationLevel.getInstance().userId

    fun getPageSize(): Int = PAGE_SIZE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Any title other than Recent or Downloaded, including a missing one, falls through to the
        // server list in loadBooks.
        currentTab = arguments?.getString("TAB_TITLE").orEmpty()
        val view = inflater.inflate(LayoutRes.library_books_fragment, container, false)
        emptyMessage = view.findViewById(IdRes.library_empty_message)
        progressBar = view.findViewById(IdRes.library_progress_bar)
        val list = view.findViewById<RecyclerView>(IdRes.library_books_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        // The list starts empty and is filled by loadBooks; this fragment fills both of the
        // adapter's fragment slots.
        adapter = BookListAdapter(requireActivity(), ArrayList<BookEntity>(), this, this)
        list.adapter = adapter
        // Paired with unregisterReceivers in onDestroyView, so the receivers live exactly as long
        // as this view.
        adapter.registerReceivers()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadBooks()
    }

    override fun onDestroyView() {
        adapter.unregisterReceivers()
        super.onDestroyView()
    }

    /** A tab shown again reloads when its list changed meanwhile ("Recent" always does). */
    @Deprecated("The library's pager tells its tabs they show through this")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the view exists, the lateinit views and adapter are unset, so an early hint is
        // ignored and onViewCreated does the first load instead.
        if (!isVisibleToUser || view == null) return
        // Recent, and any title without a flag, reloads on every showing.
        val changed = when (currentTab) {
            "Downloaded" -> LibraryState.downloadedListChanged
            "All eBooks" -> LibraryState.allListChanged
            else -> true
        }
        if (changed) loadBooks()
    }

    private fun loadBooks() {
        emptyMessage.visibility = View.GONE
        when (currentTab) {
            "Recent" -> showBooks(recentBooks())
            "Downloaded" -> {
                // The flag is cleared before loading, so a change marked while this load runs
                // still causes the next reload.
                LibraryState.downloadedListChanged = false
                showBooks(downloadedBooks())
            }
            else -> {
                LibraryState.allListChanged = false
                // The first request asks for two pages, 24 books, after the list and the adapter's
                // initial-load flag are reset.
                BookListAdapter.initialLoadDone = false
                adapter.clearList()
                fetchBooks(0, PAGE_SIZE * 2) { adapter.updateList(it) }
            }
        }
    }

    private fun showBooks(books: ArrayList<BookEntity>) {
        adapter.updateList(books)
        if (books.isEmpty()) showEmptyMessage()
    }

    /** The books opened last, newest first (SessionUtility's recent books). */
    private fun recentBooks(): ArrayList<BookEntity> {
        val recent = SessionUtility.getInstance(requireContext()).recentBooks
        val books = ArrayList<BookEntity>()
        // Checked before parsing, because an empty string is not a valid JSON array.
        if (recent.isEmpty()) return books
        val list = JSONArray(recent)
        // Each stored entry wraps the book under book_json, and that inner object is what gets
        // mapped.
        for (i in 0 until list.length()) books.add(toEntity(list.getJSONObject(i).getJSONObject("book_json")))
        return books
    }

    /** The books of the user's offline list that this device holds. */
    private fun downloadedBooks(): ArrayList<BookEntity> {
        // Trimmed so that storage holding only whitespace also counts as no list.
        val stored = BookStorage.readBookList(userId, requireContext()).trim()
        val books = ArrayList<BookEntity>()
        if (stored.isEmpty()) return books
        val list = JSONObject(stored).getJSONArray("data")
        for (i in 0 until list.length()) {
            val book = toEntity(list.getJSONObject(i))
            // The offline list can name books whose files are not on this device; only the ones
            // present are kept.
            if (adapter.isBookDownloaded(book.bookIdExist)) books.add(book)
        }
        return books
    }

    /** Loads the user's books from [skip] on ([limit] of them, or all with null), with the devices they are downloaded on. */
    private fun fetchBooks(skip: Int, limit: Int?, loaded: (ArrayList<BookEntity>) -> Unit) {
        progressBar.visibility = View.VISIBLE
        // Tied to the view's lifecycle, so the request is cancelled when the view is destroyed and
        // the UI code after it never runs on a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                val params = hashMapOf("skip" to skip.toString())
                if (limit != null) params["limit"] = limit.toString()
                try {
                    // Runs on the IO dispatcher; an IOException becomes null and is then handled
                    // like any failed status.
                    ApiClient.getWithSession("users/$userId/books", params)
                } catch (e: IOException) {
                    null
                }
            }
            progressBar.visibility = View.GONE
            // A null response, or any status other than 200, shows an error toast and leaves the
            // list as it was; past this check the response is known to be non-null.
            if (response?.statusCode != 200) {
                Toast.makeText(requireContext(), getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show()
                return@launch
            }
            val json = JSONObject(response.body)
            // The server's downloadedBooks array is saved to the session as text on every
            // successful page, not only on the first.
            SessionUtility.getInstance(requireContext()).setDownloadedBooksIdCount(json.getJSONArray("downloadedBooks").toString())
            val data = json.getJSONArray("data")
            loaded(ArrayList((0 until data.length()).map { toEntity(data.getJSONObject(it)) }))
            // Checked after the callback has added the page, so the empty message appears only
            // when the whole list is empty.
            if (adapter.itemCount == 0) showEmptyMessage()
        }
    }

    /** The next books of "All eBooks": the rest of them when [all], else one page. */
    fun loadMoreBooks(all: Boolean) {
        // The current item count is the skip: with 24 books shown, one more page asks for skip 24
        // and limit 12, and all=true sends no limit.
        fetchBooks(adapter.itemCount, if (all) null else PAGE_SIZE) { adapter.appendBooks(it) }
    }

    fun showEmptyMessage() {
        emptyMessage.visibility = View.VISIBLE
    }

    private fun toEntity(json: JSONObject): BookEntity {
        // The id and title come from the nested resource object and throw when absent, while
        // prices fall back to "0" and author and type to an empty string.
        val resource = json.getJSONObject("galridex:resource")
        return BookEntity().apply {
            bookId = resource.getString("id")
            bookIdExist = bookId
            title = resource.getString("galridex:title")
            author = resource.optString("galridex:authors")
            bookType = resource.optString("galridex:type")
            productType = "eBooks"
            price = json.optString("price", "0")
            mrp = json.optString("mrp", "0")
            discount = json.optString("discount", "0")
            // The cover URL is built from the configured base URL and the id, not read from the
            // JSON.
            thumbnailUrl = AppConfig.getApiUrl("BASE_URL") + "books/" + bookId + "/cover"
            bookJsonObject = json.toString()
            // The label offers the opposite of the current state: a downloaded book offers Remove,
            // any other book offers Download.
            donloadStatus = if (adapter.isBookDownloaded(bookId)) "Remove" else "Download"
        }
    }

    override fun onBookClick(book: BookEntity) {
        // Only samples open on a plain click; other books are opened through the typed openers
        // below.
        if (isSample(book)) openSample(book)
    }

    /**
     * Fixed and reflowable books take the same path, and the reader learns the type from the
     * BOOK_TYPE extra.
     */
    fun openFixedBook(book: BookEntity, offline: Boolean) = read(book, offline)

    fun openReflowBook(book: BookEntity, offline: Boolean) = read(book, offline)

    /** Opens the stored PDF (the downloaded file itself) in the PDF viewer. */
    fun openPdfBook(book: BookEntity) {
        // Recorded as recent first, stamped with the current time.
        SessionUtility.getInstance(requireContext()).saveRecentBook(JSONObject(book.bookJsonObject), book.bookIdExist, System.currentTimeMillis())
        // The file is expected under the download path, then the user id, then the book id with a
        // .spk extension.
        val file = File(SessionUtility.getInstance(requireContext()).getDownloadPath("") + "/" + userId + "/" + book.bookIdExist + ".spk")
        startActivity(PdfViewerActivity.launchPdfFromPath(requireContext(), file.path, book.title, saveTo.ASK_EVERYTIME, false))
    }

    private fun read(book: BookEntity, offline: Boolean) {
        // A sample never reaches the reader and is not recorded as recent.
        if (isSample(book)) return openSample(book)
        SessionUtility.getInstance(requireContext()).saveRecentBook(JSONObject(book.bookJsonObject), book.bookIdExist, System.currentTimeMillis())
        startActivity(
            Intent(requireContext(), BookReaderActivity::class.java)
                .putExtra("BOOK_ID_EXIST", book.bookIdExist)
                .putExtra("BOOK_TITLE", book.title)
                .putExtra("BOOK_TYPE", book.bookType)
                .putExtra("IS_OFFLINE", offline)
        )
    }

    /** A book the user holds only the sample of. */
    private fun isSample(book: BookEntity) = JSONObject(book.bookJsonObject).optBoolean("isSample")

    private fun openSample(book: BookEntity) {
        startActivity(Intent(requireContext(), BookSampleActivity::class.java).putExtra("BOOK", book))
    }

    companion object {
        private const val PAGE_SIZE = 12
    }
}
