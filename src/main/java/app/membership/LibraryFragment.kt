/*
 * Shows the library screen in one of two layouts, chosen by the UIConfig leftSidebar option. Tab
 * mode has a ViewPager with courses and live-sessions pages. Single mode embeds
 * LibraryContentFragment. onViewCreated reads session options to pick the layout and to decide
 * whether the access-code button shows, then wires the header buttons. Each button starts its own
 * activity.
 */
package app.membership

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.databinding.DataBindingUtil
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ArchiveCoursesActivity
import com.galridex.reader.activity.LibrarySearchActivity
import com.galridex.reader.activity.RedeemCouponActivity
import com.galridex.reader.fragments.BookmarksActivity
import com.galridex.reader.fragments.LibraryContentFragment
import com.galridex.reader.utility.IntentKeys
import databinding.FragmentLibraryBinding
import pagers.TabPagerAdapter
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class LibraryFragment : BaseAppFragment() {

    lateinit var searchButton: AppCompatImageButton
    lateinit var accessCodeButton: AppCompatImageButton
    lateinit var binding: FragmentLibraryBinding
    companion object {
        fun newInstance(): LibraryFragment {
            val mFragment = LibraryFragment()
            return mFragment
        }
    }

    /**
     * Runs only in single mode. It sets the localized title again with the library icon at its
     * start, hides pagerLayout, shows contentLayout, and then places LibraryContentFragment in
     * frame_container.
     */
    private fun showLibraryContent() {
        binding.titleText.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.library, "library")
        binding.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableRes.ic_bottom_library, 0, 0, 0)
        binding.pagerLayout.visibility = View.GONE
        binding.contentLayout.visibility = View.VISIBLE
        childFragmentManager
            .beginTransaction()
            .replace(IdRes.frame_container, LibraryContentFragment())
            .commit()
    }
    private fun bindClickListeners() {
        binding.accessCodeButton.setOnClickListener { view -> openRedeemCoupon(view) }
        binding.archiveButton.setOnClickListener { view -> openArchivedCourses(view) }
        binding.searchButton.setOnClickListener { view -> openLibrarySearch(view) }
        binding.bookmarksButton.setOnClickListener { view -> openBookmarks(view) }
    }

    private fun openRedeemCoupon(view: View) {
        startActivity(Intent(requireActivity(), RedeemCouponActivity::class.java))
    }

    private fun openArchivedCourses(view: View) {
        startActivity(Intent(requireActivity(), ArchiveCoursesActivity::class.java))
    }

    private fun openLibrarySearch(view: View) {
        // Sends the index of the current tab. In single mode the tabs are never set up, so
        // TabLayout reports -1 here.
        startActivity(Intent(requireActivity(), LibrarySearchActivity::class.java)
            .putExtra(IntentKeys.positionExtra, binding.tabLayout.selectedTabPosition))
    }

    private fun openBookmarks(view: View) {
        startActivity(Intent(requireActivity(), BookmarksActivity::class.java))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutRes.fragment_library, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.text = applicationLevel.getLocalizedString(StringRes.library, "library")

        searchButton = binding.searchButton
        accessCodeButton = binding.accessCodeButton
        // The button is hidden only when this call returns false; true is passed as the second
        // argument.
        if (!mSessionUtility.getResponseFlagOr("accessCodeSupport", true)) {
            binding.accessCodeButton.visibility = View.GONE
        }

        // With the option on, the tab titles are built in the order courses, then live sessions.
        // TabPagerAdapter gets them along with childFragmentManager, so its pages are children of
        // this fragment.
        if (mSessionUtility.getResponseOption("UIConfig", "leftSidebar", false)) {
            binding.tabModeLayout.visibility = View.VISIBLE
            binding.singleModeLayout.visibility = View.GONE
            val titleList = arrayListOf(
                applicationLevel.getLocalizedString(StringRes.courses, "courses"),
                applicationLevel.getLocalizedString(StringRes.live_sessions, "live_sessions")
            )
            val adapter = TabPagerAdapter(childFragmentManager, titleList)
            binding.viewPager.adapter = adapter
            // Linking the tabs to the pager keeps the selected tab and the visible page in step,
            // and openLibrarySearch reads that selected tab.
            binding.tabLayout.setupWithViewPager(binding.viewPager)
        } else {
            binding.tabModeLayout.visibility = View.GONE
            binding.singleModeLayout.visibility = View.VISIBLE
            showLibraryContent()
        }
        // This runs after either branch, so all four header buttons get listeners in both modes.
        bindClickListeners()
    }
}
