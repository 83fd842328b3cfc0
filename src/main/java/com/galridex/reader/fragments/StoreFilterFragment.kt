/*
 * Adds a horizontal row of filter chips above the store grid. The chips come from the "filters"
 * array of the first store response. Removing a chip reloads the grid, filtered by the filter1
 * values of the remaining chips.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.VerticalFilterAdapter
import com.galridex.reader.models.VerticalFilter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * The store list shown when the organisation's store theme is "filterview" or it has store
 * filters: the store's filters (with their item counts) stand as chips above the items, and
 * removing one lists the items of the remaining filters.
 */
class StoreFilterFragment : StoreContentFragment() {

    private val filters = ArrayList<VerticalFilter>()
    private lateinit var chips: RecyclerView
    /**
     * Filters are read only from the first response, so reloads after a filter change do not add
     * chips again.
     */
    private var filtersShown = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        chips = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = VerticalFilterAdapter(this@StoreFilterFragment, filters)
        }
        // The chips are inserted at index 0 so they sit above the grid. super is called afterwards
        // because it starts the load, and onStoreLoaded needs chips to be set by then.
        layout.addView(chips, 0)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStoreLoaded(store: JSONObject) {
        if (filtersShown) return
        filtersShown = true
        // A missing filters array is parsed as "[]", which gives no chips.
        val all: List<VerticalFilter> = Gson().fromJson(store.optJSONArray("filters")?.toString() ?: "[]",
            object : TypeToken<List<VerticalFilter>>() {}.type)
        filters.addAll(all)
        chips.adapter?.notifyDataSetChanged()
    }

    /** A chip was removed: lists the items of the filters in [list] other than [filter]. */
    fun onFilterRemoved(filter: VerticalFilter, list: ArrayList<VerticalFilter>) {
        // Filters are compared by identity, so only that exact object is excluded. Filters without
        // an id or value are dropped. For example, removing A from [A(3), B(7)] gives "7". If
        // nothing remains, filter1 is sent as an empty string.
        val remaining = list.filter { it !== filter }.mapNotNull { it.id?.galridexResourceGalridexFilter1 }
        load(mapOf("filter1" to remaining.joinToString(",")))
    }
}
