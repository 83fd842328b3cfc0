/*
 * Store screen made of an auto-scrolling banner pager, a notification badge, and an embedded store
 * fragment chosen from the organisation's androidOptions. onViewCreated binds the header buttons,
 * then calls loadBanners, which builds the adapter and dots and posts autoScrollRunnable, and then
 * calls showContentFragment. The runnable reposts itself every 4000 ms and shares
 * autoScrollPosition and currentPage with loadBanners. onPause removes it, and only another
 * loadBanners call starts it again. onResume refreshes the badge.
 */
package app.membership

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galridex.reader.activity.NotificationActivity
import com.galridex.reader.activity.SearchActivity
import com.galridex.reader.fragments.StoreContentFragment
import com.galridex.reader.fragments.StoreFilterFragment
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.SessionUtility
import adapters.BannerPagerAdapter
import databinding.FragmentStoreOldBinding
import org.json.JSONException
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class StoreFragment : BaseAppFragment() {
    /**
     * The page that loadBanners restores after rebuilding the pager. autoScrollRunnable moves it
     * forward.
     */
    private var currentPage = 0
    private var bannerAdapter: BannerPagerAdapter? = null
    private var bannerHeight = 0
    lateinit var binding: FragmentStoreOldBinding
    /**
     * A no-argument Handler uses the looper of the thread that constructs the fragment, so the
     * runnable runs on that thread.
     */
    private val handler = Handler()
    private var autoScrollPosition = 0
    private val TAG = "StoreFragment"

    companion object {
        fun newInstance(): StoreFragment {
            val mFragment = StoreFragment()
            return mFragment
        }
    }

    private val autoScrollRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain. This happens when the fragment is
            // detached, when its activity is finishing, or when there are fewer than two banners.
            if (!isAdded || requireActivity().isFinishing) return
            if (bannerAdapter!!.count <= 1) return
            // Example with 3 banners: the runs set items 0, 1, 2 and 3, 4000 ms apart. When
            // autoScrollPosition reaches 4, the callbacks are removed and nothing is reposted.
            if (autoScrollPosition > bannerAdapter!!.count) {
                handler.removeCallbacks(this)
            } else {
                binding.bannerPager.setCurrentItem(autoScrollPosition, true)
                handler.postDelayed(this, 4000)
                // currentPage takes the value after the increment, so a rebuild resumes one page
                // past the item just shown.
                autoScrollPosition++
                currentPage = autoScrollPosition
            }
        }
    }

    /**
     * Picks StoreFilterFragment when storeTheme equals "filterview" in any letter case, or when
     * storeFilters is a non-empty array; otherwise it picks StoreContentFragment. For example,
     * storeTheme "FilterView" gives the filter view, while an empty storeTheme with storeFilters
     * [] gives the content view. Either fragment gets ITEM_TYPE "courses".
     */
    private fun showContentFragment() {
        val sessionUtility = SessionUtility.getInstance(requireActivity())
        try {
            // getJSONObject throws when androidOptions is missing. Control then goes to the catch,
            // which only prints the trace and leaves frame_container empty.
            val androidOptions = sessionUtility.organisationResponse.getJSONObject("androidOptions")
            val isFilterAvailable = androidOptions.optString("storeTheme", "")
            val fragment = when {
                isFilterAvailable.equals("filterview", true) -> StoreFilterFragment()
                androidOptions.has("storeFilters") && androidOptions.getJSONArray("storeFilters").length() > 0 -> StoreFilterFragment()
                else -> StoreContentFragment()
            }
            val args = Bundle()
            args.putString("ITEM_TYPE", "courses")
            fragment.arguments = args

            childFragmentManager
                .beginTransaction()
                .replace(IdRes.frame_container, fragment)
                .commit()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The badge is hidden first and shown only for a positive count. A count of 7 shows "7"; a
     * count of 0 or less keeps it hidden.
     */
    private fun updateCartBadge() {
        val unreadCount = mSessionUtility.notificationCount
        binding.notificationBadge.visibility = View.GONE
        if (unreadCount > 0) {
            binding.notificationBadge.visibility = View.VISIBLE
            binding.notificationBadge.text = String.format("%d", unreadCount)
        } else {
            binding.notificationBadge.visibility = View.GONE
        }
    }

    private fun bindClickListeners() {
        binding.menuButton.setOnClickListener { view -> openDrawer(view) }
        binding.searchButton.setOnClickListener { view -> openSearch(view) }
        binding.notificationButton.setOnClickListener { view -> openNotifications(view) }
    }

    /**
     * The host must be HomeActivity: the cast fails for any other activity, or when there is no
     * activity.
     */
    private fun openDrawer(view: View) {
        (activity as HomeActivity).binding.drawerLayout.openDrawer(Gravity.LEFT)
    }

    private fun openSearch(view: View) {
        startActivity(Intent(requireActivity(), SearchActivity::class.java))
    }

    /**
     * NotificationActivity starts only when AppPreferences.requireLogin returns false. The "STORE"
     * tag and a localized login alert are passed to that call.
     */
    private fun openNotifications(view: View) {
        val activity: FragmentActivity = requireActivity()
        if (!AppPreferences.requireLogin(
                activity, "STORE", applicationLevel.getLocalizedString(
                    StringRes.login_notification_alert,
                    "login_notification_alert"
                )
            )
        ) {
            startActivity(Intent(requireActivity(), NotificationActivity::class.java))
        }
    }

    /**
     * Requires at least one page, because dots[0] is marked as selected; loadBanners calls this
     * only when the count is above 0. The margins of 4 are raw pixels, not dp.
     */
    private fun setupIndicators() {
        binding.dotsLayout.removeAllViews()
        val count = bannerAdapter!!.count
        val dots = arrayOfNulls<ImageView>(count)
        for (i in 0 until count) {
            dots[i] = ImageView(requireContext())
            dots[i]?.setImageDrawable(resources
                .getDrawable(DrawableRes.nonselecteditem_dot))
            val params = LinearLayout
                .LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            params.setMargins(4, 0, 4, 0)
            binding.dotsLayout.addView(dots[i], params)
        }
        dots[0]?.setImageDrawable(resources
            .getDrawable(DrawableRes.selecteditem_dot))
        binding.bannerPager.addOnPageChangeListener(DotPageChangeListener(count, dots, this))
    }

    fun loadBanners() {
        // Pending scroll steps are cleared first, so calling this again does not leave two chains
        // posting the same runnable.
        if (handler != null) handler.removeCallbacks(autoScrollRunnable)
        val banners = AppUtils.getBanners(SessionUtility.getInstance(context)
        )
        // A null or empty banner array hides the whole banner area and posts no auto-scroll.
        if (banners == null || banners.length() == 0) {
            binding.bannerLayout.visibility = View.GONE
        } else {
            binding.bannerLayout.visibility = View.VISIBLE
            val displayMetrics = resources.displayMetrics
            val bannerWidth = displayMetrics.widthPixels
            val bannerHeight = displayMetrics.heightPixels
            // Portrait uses a 260 dp height and a ratio of 1f. Landscape uses 220 dp, and its
            // ratio is the local bannerHeight (screen height) over screen width. For example, a
            // 2340×1080 screen gives 1080 / 2340 ≈ 0.46.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.bannerHeight = AppPreferences.dpToPx(
                    requireContext(),
                    260f
                ).toInt()
                bannerAdapter = BannerPagerAdapter(
                    childFragmentManager,
                    requireContext(), 1f
                )
            } else {
                this.bannerHeight = AppPreferences.dpToPx(requireContext(), 220f)
                    .toInt()
                bannerAdapter = BannerPagerAdapter(childFragmentManager,
                    requireContext(), bannerHeight.toFloat() / bannerWidth
                )
            }
            binding.bannerPager.adapter = bannerAdapter
            try {
                // Setting offscreenPageLimit to the count keeps every banner page alive, and the
                // first scroll step fires 4000 ms later. Any exception here is printed, and the
                // layout below is still sized.
                if (bannerAdapter!!.count > 0) {
                    binding.bannerPager.offscreenPageLimit = bannerAdapter!!.count
                    setupIndicators()
                    handler.postDelayed(autoScrollRunnable, 4000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The cast requires bannerLayout's parent to be a CollapsingToolbarLayout. The height
            // applied here is the field this.bannerHeight, not the local screen height.
            val params = binding.bannerLayout
                .layoutParams as CollapsingToolbarLayout.LayoutParams
            params.height = this.bannerHeight
            binding.bannerLayout.layoutParams = params
            // Restores the page reached earlier. For example, after the runs that showed items 0
            // and 1, currentPage is 2.
            binding.bannerPager.currentItem = currentPage
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutRes.fragment_store_old, container, false)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // Stops the scroll chain while the fragment is paused. onResume does not post it again.
        if (handler != null) handler.removeCallbacks(autoScrollRunnable)
    }

    override fun onResume() {
        super.onResume()
        updateCartBadge()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Banners load before the content fragment; loadBanners alone shows or hides bannerLayout.
        bindClickListeners()
        loadBanners()
        showContentFragment()
    }
}
