package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import api.ApiClient
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The store's list of the item type in the "ITEM_TYPE" argument ("courses" by default): the titles
 * of the organisation's published store items of that type.
 */
open class StoreContentFragment : Fragment() {

    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listView = ListView(requireContext())
        return listView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemType = arguments?.getString("ITEM_TYPE") ?: "courses"
        thread {
            val titles = ArrayList<String>()
            try {
                val response = ApiClient.getWithSession("content/public/store", mapOf("type" to itemType))
                if (response.statusCode == 200) {
                    val items = JSONObject(response.body).optJSONArray("data")
                    for (i in 0 until (items?.length() ?: 0)) {
                        titles.add(items!!.getJSONObject(i).optString("title"))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            activity?.runOnUiThread {
                if (isAdded) {
                    listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, titles)
                }
            }
        }
    }
}
