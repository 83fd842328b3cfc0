/*
 * Shows the user's live sessions in two lists: a horizontal strip of sessions happening now,
 * fetched as one page of up to 20, and a vertical list of upcoming or past sessions paged 12 at a
 * time as the outer scroll view nears its bottom. Both lists load through
 * CourseApi.fetchLiveSessions with a filter payload, and the callbacks fill the adapters and
 * toggle list, empty-state and loading views in the binding. The chips, the swipe refresh and the
 * scroll listener share the page, loadedCount, hasMore, isLoading and upcomingSelected fields,
 * resetting or advancing them before calling fetchSessions. While started, the fragment also hands
 * each finished download's id to the view model.
 */
package com.galridex.reader.home.livesessions

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.chat2.LiveNotesViewModel
import app.membership.BaseAppFragment
import com.galridex.reader.R
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.models.LiveSessionsListResponse
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.AppPreferences
import databinding.FragmentMyLiveSessionsBinding
import livesession.adapter.LiveSessionItemAdapter

class MyLiveSessionsFragment : BaseAppFragment() {

    /**
     * Set in onCreate from the host, which must be a BaseActivity; used for getColor when
     * restyling the chips.
     */
    private var activity: BaseActivity? = null
    /**
     * Sessions asked for per page of the vertical list; the chip and refresh handlers set it back
     * to 12.
     */
    private var pageSize: Int = 12
    /**
     * A new receiver is made in each onStart and that same object is unregistered in onStop, so
     * onStop must follow an onStart that assigned it.
     */
    private lateinit var downloadCompleteReceiver: BroadcastReceiver
    var sessionsAdapter: LiveSessionItemAdapter? = null
        private set
    var happeningNowAdapter: LiveSessionItemAdapter? = null
        private set

    /**
     * True from the moment the scroll listener asks for a page until that request answers.
     */
    var isLoading = false
    lateinit var binding: FragmentMyLiveSessionsBinding

    /**
     * Index of the next page to ask for: 0 at first, up by one on each accepted success, back to 0
     * on a tab switch or refresh.
     */
    var page = 0
    /**
     * Sum of the totals of the accepted responses since the last reset; while it is 0 the empty
     * view b is shown instead of the list.
     */
    var loadedCount = 0
    private val TAG = "MyLiveSessionsFragment"
    private lateinit var myLiveSessionsViewModel: LiveNotesViewModel
    /**
     * Picks the filter and sort in fetchSessions and lets each chip handler ignore a click on the
     * tab already chosen.
     */
    private var upcomingSelected: Boolean = true
    var hasMore = false
    /** Counts the requests for the list; an answer to an earlier one than the last is dropped. */
    private var sessionsRequest = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity
        myLiveSessionsViewModel = ViewModelProvider(this).get(LiveNotesViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMyLiveSessionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without a download id is passed on as -1L.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                myLiveSessionsViewModel.checkDownloadStatus(context, downloadId)
            }
        }
        AppUtils.registerReceiverCompat(context, downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), true)
    }

    override fun onStop() {
        super.onStop()
        context?.unregisterReceiver(downloadCompleteReceiver)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Card heights are set before setupRecyclerViews, whose first fetch makes the k layout
        // visible.
        adjustCardHeights()
        setupRecyclerViews()
        setupClickListeners()
    }

    private fun setupRecyclerViews() {
        binding.m.text = applicationLevel.getLocalizedString(R.string.happening_soon, "happening_soon")
        binding.p.text = applicationLevel.getLocalizedString(R.string.upcoming, "upcoming")
        binding.h.text = applicationLevel.getLocalizedString(R.string.past, "past")
        binding.q.text = applicationLevel.getLocalizedString(R.string.webinars_will_show_up_here, "webinars_will_show_up_here")

        val layoutManager1 = WrapContentLinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        happeningNowAdapter = LiveSessionItemAdapter(getActivity() as BaseActivity, ArrayList<LiveSessionModel>(), false, false,true)
        binding.e.let{
            it.layoutManager = layoutManager1
            it.adapter = happeningNowAdapter
            // Nested scrolling is off on both lists, so scrolling goes through the enclosing j
            // view, whose listener below drives paging.
            it.isNestedScrollingEnabled = false
        }
        // The happening-now strip is loaded once here without clearing; only a swipe refresh asks
        // again.
        fetchHappeningNow(false)

        val layoutManager2 = WrapContentLinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        sessionsAdapter = LiveSessionItemAdapter(getActivity() as BaseActivity, ArrayList<LiveSessionModel>(), true, false,true, myLiveSessionsViewModel)
        binding.f.let {
            it.layoutManager = layoutManager2
            it.adapter = sessionsAdapter
            it.isNestedScrollingEnabled = false
        }
        // Load the next page when the scroll view is near its bottom
        binding.j.viewTreeObserver.addOnScrollChangedListener {
            // diff is how far the bottom of j's last child lies below the visible area; bottom
            // 3000, height 1800 and scrollY 1120 give diff 80, under 100, so the next page is
            // asked for.
            val view = binding.j.getChildAt(binding.j.childCount - 1) as View
            val diff = (view.bottom - (binding.j.height + binding.j.scrollY))
            if (diff < 100 && !isLoading && hasMore) {
                // Both flags change before the call so the scroll events that follow cannot start
                // a second request for the same page.
                hasMore = false
                isLoading = true
                binding.c.setVisibility(View.VISIBLE)
                fetchSessions(isUpcoming = upcomingSelected)
            }
        }
     // First load of the vertical list: page 0 of the upcoming tab, with nothing to clear.
     fetchSessions(isUpcoming = upcomingSelected)
    }
    private fun setupClickListeners() {
        binding.o.setOnClickListener { onUpcomingClicked(it) }
        binding!!.g.setOnClickListener { onPastClicked(it) }
        binding!!.l.setOnRefreshListener { onRefreshSessions() }
    }

    private fun onUpcomingClicked(view: View) {
        // Resets paging to the first page of 12 and fetches with clearOldItems, so the old tab's
        // items are removed only when the new answer arrives.
        if (!upcomingSelected) {
            pageSize = 12; page = 0; loadedCount = 0; upcomingSelected = true; hasMore = false
            fetchSessions(clearOldItems = true, isUpcoming = true)
            view.setBackgroundResource(R.drawable.bg_category_chip_selected)
            activity?.let { binding!!.p.setTextColor(it.getColor(R.color.white)) }
            binding!!.g.setBackgroundResource(R.drawable.bg_category_chip_unselected)
            activity?.let { binding!!.h.setTextColor(it.getColor(R.color.colorNeutral30)) }
        }
    }

    private fun onPastClicked(view: View) {
        if (upcomingSelected) {
            pageSize = 12; page = 0; loadedCount = 0; upcomingSelected = false; hasMore = false
            fetchSessions(clearOldItems = true, isUpcoming = false)
            view.setBackgroundResource(R.drawable.bg_category_chip_selected)
            activity?.let { binding!!.h.setTextColor(it.getColor(R.color.white)) }
            binding!!.o.setBackgroundResource(R.drawable.bg_category_chip_unselected)
            activity?.let { binding!!.p.setTextColor(it.getColor(R.color.colorNeutral30)) }
        }
    }
    private fun fetchHappeningNow(clearOldItems: Boolean) {
        val conditions = ArrayList<HappeningNow>()
        val filters = Filters2()
        // One condition, HappeningNow EQUALS true, on page 0 with up to 20 items; no later page of
        // this strip is requested.
        conditions.add(HappeningNow("EQUALS", true))
        filters.setConditions(conditions)
        val payload = LiveSessionApiModel(filters = filters, page = 0, pageSize = 20)
        CourseApi.fetchLiveSessions(payload, object : CourseApi.LiveSessionsCallback {
            override fun onSuccess(liveSessionsListResponse: LiveSessionsListResponse) {

                binding!!.l.isRefreshing = false
                // Clearing happens inside the callback, so on error the old strip stays in place.
                if (clearOldItems) happeningNowAdapter?.clearItems()
                // Above zero, strip e is shown and view d hidden; otherwise the strip is hidden
                // and d shows the localized empty label in n.
                if (liveSessionsListResponse.total!! > 0) {
                    binding!!.e.visibility = View.VISIBLE
                    binding!!.d.visibility = View.GONE
                    liveSessionsListResponse.data?.let { happeningNowAdapter?.addItems(it) }
                } else {
                    binding!!.e.visibility = View.GONE
                    binding!!.n.text = applicationLevel.getLocalizedString(R.string.webinar_empty_state_label, "webinar_empty_state_label")
                    binding!!.d.visibility = View.VISIBLE
                }
            }
            override fun onError(error: ApiError) {
                binding!!.l.isRefreshing = false
            }
        })
    }
    private fun onRefreshSessions() {
        fetchHappeningNow(clearOldItems = true)
        // Refresh returns to the upcoming tab on page 0, whichever tab was chosen, and restyles
        // both chips to match.
        pageSize = 12; page = 0; upcomingSelected = true; hasMore = false; loadedCount = 0
        fetchSessions(clearOldItems = true, isUpcoming = true)
        binding!!.o.setBackgroundResource(R.drawable.bg_category_chip_selected)
        activity?.let { binding!!.p.setTextColor(it.getColor(R.color.white)) }
        binding!!.g.setBackgroundResource(R.drawable.bg_category_chip_unselected)
        activity?.let { binding!!.h.setTextColor(it.getColor(R.color.colorNeutral30)) }
    }

    /**
     * Asks for page number page of size pageSize for the chosen tab, then appends the items, or
     * replaces the list when clearOldItems is true; callers set the paging fields first.
     */
    fun fetchSessions(clearOldItems: Boolean = false, isUpcoming: Boolean = true) {
        val conditions = ArrayList<PastSession>()
        val filters = Filters()
        // The PastSession condition is true only for the past tab; sorting is by startTime,
        // ascending for upcoming and descending for past.
        val condition = PastSession("EQUALS", !isUpcoming)
        val sort = if (isUpcoming) Sort("startTime", "ascend") else Sort("startTime", "descend")
        conditions.add(condition)
        filters.setConditions(conditions)
        val payload = LiveSessionApiModel(filters = filters, page = page, pageSize = pageSize, sort = sort)

        binding!!.k.root.visibility = View.VISIBLE
        // Example: upcoming page 1 goes out as request 2, a click on the past chip sends request
        // 3, and when request 2 answers late it is dropped, so its items never reach the cleared
        // past list.
        val request = ++sessionsRequest
        CourseApi.fetchLiveSessions(payload, object : CourseApi.LiveSessionsCallback {
            override fun onSuccess(liveSessionsListResponse: LiveSessionsListResponse) {
                // A tab switch or refresh since this request has asked for another list.
                if (request != sessionsRequest) return
                binding!!.l.isRefreshing = false
                if (clearOldItems) sessionsAdapter?.clearItems()
                // page still holds the number just fetched, so the bottom loader c is hidden only
                // after a next-page load.
                if (page > 0) binding!!.c.visibility = View.GONE
                isLoading = false
                // After the first page answers page is 1, so the next scroll asks for page 1.
                page++
                loadedCount += liveSessionsListResponse.total ?: 0
                hasMore = liveSessionsListResponse.hasMore == true

                // loadedCount adds up across pages, so once any page has reported a total, the
                // list stays shown.
                if (loadedCount > 0) {
                    binding!!.f.visibility = View.VISIBLE
                    binding!!.b.visibility = View.GONE
                    liveSessionsListResponse.data?.let { sessionsAdapter?.addItems(it) }
                } else {
                    binding!!.f.visibility = View.GONE
                    binding!!.b.visibility = View.VISIBLE
                }
                // Only the current request hides the k layout; a dropped answer leaves that to the
                // newer one.
                binding!!.k.root.visibility = View.GONE
            }
            override fun onError(error: ApiError) {
                if (request != sessionsRequest) return
                // On error the refresh spinner and the loading indicators are cleared and page is
                // left unchanged; a failed next page (page > 0) can be asked for again by scrolling.
                isLoading = false
                if (page > 0) hasMore = true
                binding!!.l.isRefreshing = false
                binding!!.k.root.visibility = View.GONE
                binding!!.c.visibility = View.GONE
            }
        })
    }
    /**
     * Height is the screen width minus 80dp of margin in pixels, passed through
     * AppPreferences.scaleDown, and the same value goes to all four d views in the k layout.
     */
    fun adjustCardHeights() {
        val screenWidth = AppPreferences.getScreenWidth(requireActivity())
        val cardHorizontalMargin = AppPreferences.dpToPx(requireActivity(), 80f)
        val availableWidth = screenWidth - cardHorizontalMargin

        val scaledHeight = AppPreferences.scaleDown(availableWidth)

        binding.k.b.d.layoutParams.height = scaledHeight
        binding.k.c.d.layoutParams.height = scaledHeight
        binding.k.d.d.layoutParams.height = scaledHeight
        binding.k.e.d.layoutParams.height = scaledHeight
    }

    companion object
}
