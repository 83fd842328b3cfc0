/*
 * Shows a book one page at a time. It first gets the ordered list of page ids, either from
 * pages.json in the unpacked download or from the server, then fetches each page's HTML when the
 * user moves to it. pageIndex is the only position state. Previous, next and an annotation's
 * GO_TO_PAGE all go through showPage, which ignores positions outside the list. The two top-level
 * loaders are shared with BookSampleActivity, which asks for the sample's ids.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import api.ApiClient
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import java.io.File
import java.io.IOException

/**
 * Reads an eBook (extras BOOK_ID_EXIST, BOOK_TITLE, BOOK_TYPE: "fixed" shows it page by page,
 * a reflowable book section by section) from the files its download stored (IS_OFFLINE) or from
 * the server. Annotations opens the book's annotations and bookmarks, and the page one of them
 * names opens here.
 */
class BookReaderActivity : AppCompatActivity() {
    private lateinit var bookId: String
    private var offline = false
    private var pageIds = listOf<String>()
    /**
     * Stays -1 until the first page shows; after that it is always a valid index into pageIds.
     */
    var pageIndex = -1
        private set
    private lateinit var pageView: TextView
    private lateinit var pageNumber: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_book_reader)
        // The book id is required; a missing extra throws here.
        bookId = intent.getStringExtra("BOOK_ID_EXIST")!!
        offline = intent.getBooleanExtra("IS_OFFLINE", false)
        title = intent.getStringExtra("BOOK_TITLE")
        pageView = findViewById(IdRes.reader_page)
        pageNumber = findViewById(IdRes.reader_page_number)
        findViewById<Button>(IdRes.reader_previous).setOnClickListener { showPage(pageIndex - 1) }
        findViewById<Button>(IdRes.reader_next).setOnClickListener { showPage(pageIndex + 1) }
        findViewById<Button>(IdRes.reader_annotations).setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(this, AnnotationsActivity2::class.java).putExtra("BOOK_ID_EXIST", bookId), ANNOTATIONS)
        }
        lifecycleScope.launch {
            // A null result from a failed read or request becomes an empty list, so a book with no
            // pages and a failed load both end in the error toast.
            pageIds = withContext(Dispatchers.IO) { if (offline) storedPageIds() else loadPageIds(bookId, false) } ?: listOf()
            if (pageIds.isEmpty()) {
                Toast.makeText(this@BookReaderActivity, getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show()
            } else {
                showPage(0)
            }
        }
    }

    /** The folder the book's download was unpacked into. */
    private fun bookFolder() = File(SessionUtility.getInstance(this).getDownloadPath("") + "/" + ApplicationLevel.getInstance().userId + "/" + bookId)

    /**
     * Any failure, whether a missing file or malformed JSON, gives null instead of throwing.
     */
    private fun storedPageIds(): List<String>? = try {
        val ids = JSONObject(File(bookFolder(), "pages.json").readText()).getJSONArray("pageIds")
        (0 until ids.length()).map { ids.getString(it) }
    } catch (e: Exception) {
        null
    }

    private fun showPage(index: Int) {
        // Out-of-range requests do nothing: previous on the first page asks for -1, and indexOf of
        // an unknown annotation page also gives -1.
        if (index !in pageIds.indices) return
        pageIndex = index
        // A missing type counts as reflowable. Example: on index 2 of 10 pages of a fixed book,
        // the label is formatted with "Page", 3 and 10.
        val type = if (intent.getStringExtra("BOOK_TYPE").equals("fixed", true)) "Page" else "Section"
        pageNumber.text = getString(StringRes.reader_position, type, index + 1, pageIds.size)
        val pageId = pageIds[index]
        lifecycleScope.launch {
            val content = withContext(Dispatchers.IO) {
                if (offline) File(bookFolder(), "$pageId.html").takeIf { it.isFile }?.readText() else loadBookPage(bookId, pageId)
            }
            // Page loads can overlap, so a slow response for a page the user has already left must
            // not overwrite the current one. A null page shows as empty text.
            if (pageIndex == index) pageView.text = HtmlCompat.fromHtml(content ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    @Deprecated("Annotations answers through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val page = data?.getStringExtra("GO_TO_PAGE")
        // The reader moves only for an answer from the annotations screen that carries a page id.
        if (requestCode == ANNOTATIONS && page != null) showPage(pageIds.indexOf(page))
    }

    private companion object {
        const val ANNOTATIONS = 1
    }
}

/** The ids of the book's pages (of its sample when [sample]) from the server, or null. */
fun loadPageIds(bookId: String, sample: Boolean): List<String>? = try {
    // The sample and the full book differ only in the last path segment. A non-200 status gives
    // null, and of the exceptions only IOException is caught.
    val response = ApiClient.getWithSession("books/$bookId/" + if (sample) "sample" else "pages", HashMap())
    if (response.statusCode != 200) null else JSONObject(response.body).getJSONArray("pageIds").let { ids ->
        (0 until ids.length()).map { ids.getString(it) }
    }
} catch (e: IOException) {
    null
}

/** One page of the book from the server (HTML), or null. */
fun loadBookPage(bookId: String, pageId: String): String? = try {
    val response = ApiClient.getWithSession("books/$bookId/pages/$pageId", HashMap())
    // The page's HTML is the content field of the response.
    if (response.statusCode != 200) null else JSONObject(response.body).getString("content")
} catch (e: IOException) {
    null
}
