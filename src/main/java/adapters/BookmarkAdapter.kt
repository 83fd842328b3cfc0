/*
 * Shows bookmarks in the shared annotation row layout and reports taps and list swaps to a
 * listener owned by the screen. The list is untyped and each entry is cast to BookmarkEntity when
 * bound, so it must hold only bookmarks.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.entities.BookmarkEntity
import resources.IdRes
import resources.LayoutRes

/** Lists a book's bookmarks (their text and date); a tap hands the bookmark to the listener. */
class BookmarkAdapter(
    private val context: Context,
    private var bookmarks: ArrayList<*>,
    private val listener: BookmarkListener
) : RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>() {

    interface BookmarkListener {
        fun openPage(pageIndex: String)
        fun onBookmarkSelected(bookmarkEntity: BookmarkEntity)
        fun onDataChanged()
    }

    fun updateList(list: ArrayList<*>) {
        bookmarks = list
        notifyDataSetChanged()
        // Runs after the rebind request, so the listener sees the new list, e.g. its size.
        listener.onDataChanged()
    }

    override fun getItemCount(): Int = bookmarks.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder =
        BookmarkViewHolder(LayoutInflater.from(context).inflate(LayoutRes.annotation_item_view, parent, false))

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val bookmark = bookmarks[position] as BookmarkEntity
        holder.textView.text = bookmark.notes
        holder.dateView.text = bookmark.createdDate
        holder.itemView.setOnClickListener { listener.onBookmarkSelected(bookmark) }
    }

    class BookmarkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(IdRes.annotation_text)
        val dateView: TextView = view.findViewById(IdRes.annotation_date)

        init {
            // The shared row has an icon and a delete button that bookmark rows hide; this runs
            // once per created holder, which is enough because nothing here shows them again.
            view.findViewById<View>(IdRes.annotation_icon).visibility = View.GONE
            view.findViewById<View>(IdRes.annotation_delete_btn).visibility = View.GONE
        }
    }
}
