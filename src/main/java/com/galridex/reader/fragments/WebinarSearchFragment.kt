/*
 * Searches live sessions through CourseApi and shows the matches in a RecyclerView or a no-results
 * panel. The layout is inflated in onCreateView, so searchSessions may only be called after the
 * view exists. Each search first resets the panel, list and spinner, then sends one request. The
 * callback either builds a fresh adapter for the results, shows the no-results panel, or hides the
 * list and shows an error toast. onViewCreated stores the search query argument in filterArg.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.membership.BaseAppFragment
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.livesessions.Filters
import com.galridex.reader.home.livesessions.LiveSessionApiModel
import com.galridex.reader.home.livesessions.PastSession
import com.galridex.reader.home.livesessions.Sort
import com.galridex.reader.models.LiveSessionsListResponse
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.IntentKeys as ExtraKeyNames
import databinding.FragmentWebinarSearchBinding
import livesession.adapter.LiveSessionItemAdapter
import resources.LayoutRes
import resources.StringRes

class WebinarSearchFragment : BaseAppFragment() {

    /**
     * Null until the first search that returns data. Each such search replaces it.
     */
    var adapter: LiveSessionItemAdapter? = null

    companion object {

    }

    lateinit var binding : FragmentWebinarSearchBinding

    private var filterArg: String? = null

    fun searchSessions(searchQuery:String) {

        // The no-results panel and list left by an earlier search are reset before the new
        // request, with the spinner shown until the callback runs.
        binding.noResultsLayout.noResultsContainer.visibility = View.GONE
        binding.sessionsRecyclerView.visibility = View.VISIBLE
        binding.progressBar.visibility = View.VISIBLE

        val pastSessions: MutableList<PastSession> = ArrayList()
        val filters = Filters()
        // Results are ordered by startTime in "descend" order.
        val sort = Sort("startTime", "descend")

        // The filter list gets exactly this one PastSession entry.
        pastSessions.add(PastSession("EQUALS", false))

        filters.items = pastSessions

        val liveSessionApiModel = LiveSessionApiModel()
        liveSessionApiModel.filters = filters
        liveSessionApiModel.sort = sort
        // Only one request is made: page 0, with at most 500 sessions. Anything beyond that is not
        // fetched here.
        liveSessionApiModel.pageNumber = 0
        liveSessionApiModel.limit = 500
        liveSessionApiModel.searchQuery=searchQuery

        CourseApi.fetchLiveSessions(liveSessionApiModel, object :
            CourseApi.LiveSessionsCallback {
            // Failure hides the spinner and the earlier results and says that something went wrong.
            override fun onError(error: ApiError) {
                // The callback can arrive after the fragment has been detached. Returning early
                // avoids touching the view and calling requireContext when it would throw.
                if (!isAdded) return

                binding.progressBar.visibility = View.GONE
                binding.sessionsRecyclerView.visibility = View.GONE
                Toast.makeText(requireContext(), applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess(liveSessionsListResponse: LiveSessionsListResponse) {
                if (!isAdded) return

                binding.progressBar.visibility = View.GONE

                // A null or empty data list counts as no results: the panel gets localized texts
                // and replaces the list.
                if (liveSessionsListResponse.data.isNullOrEmpty()){

                    binding.noResultsLayout.titleText.setText(applicationLevel.getLocalizedString(StringRes.no_results_found,"no_results_found"))
                    binding.noResultsLayout.descriptionText.setText(applicationLevel.getLocalizedString(StringRes.we_couldnt_find_what_youre_looking_for,"we_couldnt_find_what_youre_looking_for"))
                    binding.noResultsLayout.noResultsContainer.visibility = View.VISIBLE
                    binding.sessionsRecyclerView.visibility = View.GONE

                    return
                }

                val wrapContentLinearLayoutManager =
                    WrapContentLinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)

                // A new layout manager and adapter are made on each success, so earlier results
                // are dropped rather than appended to. The adapter starts with an empty list and
                // is filled through addItems.
                adapter = LiveSessionItemAdapter(
                    getActivity() as BaseActivity,
                    ArrayList(), true,false,false
                )

                binding.sessionsRecyclerView.setLayoutManager(wrapContentLinearLayoutManager)
                binding.sessionsRecyclerView.adapter = adapter
                liveSessionsListResponse.data?.let {
                    adapter!!.addItems(it)
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = DataBindingUtil.inflate(inflater, LayoutRes.fragment_webinar_search,container,false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // filterArg stays null when no arguments were passed or the key is missing.
        filterArg = arguments?.getString(ExtraKeyNames.searchQueryExtra)
    }

}
