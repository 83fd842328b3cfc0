/*
 * Lists store items in a grid, loaded on a background thread from content/public/store with the
 * item type and any extra parameters. Results go back to the main thread. There they replace the
 * adapter's list, and then onStoreLoaded gives subclasses the raw response. Subclasses can add
 * views above the grid through layout and start new loads through load.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.BookAdapter
import api.ApiClient
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.utility.AppUtils
import org.json.JSONObject
import resources.IntegerRes
import kotlin.concurrent.thread

/**
 * The store's list of the item type in the "ITEM_TYPE" argument ("courses" by default): the
 * organisation's published store items of that type (content/public/store), with cover, title,
 * publisher and price.
 */
open class StoreContentFragment : Fragment() {

    /** The screen: the item grid, below what a subclass puts first. */
    protected lateinit var layout: LinearLayout
    /**
     * The adapter shares this list. It is changed only on the main thread, just before
     * notifyDataSetChanged.
     */
    private val items = ArrayList<BookEntity>()
    private lateinit var adapter: BookAdapter
    /**
     * With no argument the type is "courses".
     */
    protected val itemType: String get() = arguments?.getString("ITEM_TYPE") ?: "courses"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter = BookAdapter(requireActivity(), items, itemType)
        val list = RecyclerView(requireContext()).apply {
            // The number of grid columns comes from an integer resource.
            layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.store_courses_columns_count_list))
            adapter = this@StoreContentFragment.adapter
        }
        layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load has no extra parameters, so it sends only the type.
        load(emptyMap())
    }

    /** Lists the items again, as the store answers with the extra request parameters [query]. */
    protected fun load(query: Map<String, String>) {
        // itemType is read on the main thread before the background thread starts.
        val type = itemType
        thread {
            var store: JSONObject? = null
            val loaded = ArrayList<BookEntity>()
            try {
                // Map plus keeps the right-hand value, so "type" replaces any "type" entry in
                // query.
                val response = ApiClient.getWithSession("content/public/store", HashMap(query + ("type" to type)))
                // Any status other than 200 leaves the list empty and skips onStoreLoaded.
                if (response.statusCode == 200) {
                    store = JSONObject(response.body)
                    val data = store.getJSONArray("data")
                    for (i in 0 until data.length()) loaded.add(AppUtils.parseBook(data.getJSONObject(i), type, null))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If the fragment has no activity, the result is dropped. isAdded also drops results
            // that arrive after the fragment is removed.
            activity?.runOnUiThread {
                if (isAdded) {
                    items.clear()
                    items.addAll(loaded)
                    adapter.notifyDataSetChanged()
                    store?.let { onStoreLoaded(it) }
                }
            }
        }
    }

    /** What the store answered, once its items show. */
    protected open fun onStoreLoaded(store: JSONObject) {}
}
