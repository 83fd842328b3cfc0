/*
 * Loads the sample's page ids through loadPageIds with sample set, then passes them with the book
 * to BookSamplePagerAdapter, which backs the ViewPager. A failed load shows an error toast and
 * leaves the pager empty.
 */
package com.galridex.reader.activity

import adapters.BookSamplePagerAdapter
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.galridex.reader.entities.BookEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/** Pages through the sample of a book (extra BOOK, a BookEntity), then offers to buy it. */
class BookSampleActivity : AppCompatActivity() {
    lateinit var pager: ViewPager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_book_sample)
        @Suppress("DEPRECATION")
        val book = intent.getSerializableExtra("BOOK") as BookEntity
        title = book.title
        pager = findViewById(IdRes.sample_pager)
        lifecycleScope.launch {
            val pageIds = withContext(Dispatchers.IO) { loadPageIds(book.bookIdExist, true) }
            if (pageIds == null) {
                Toast.makeText(this@BookSampleActivity, getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show()
            } else {
                // An empty but successful id list still installs an adapter, just with nothing to
                // page through.
                pager.adapter = BookSamplePagerAdapter(supportFragmentManager, ArrayList(pageIds), book.bookIdExist, book)
            }
        }
    }
}
