/*
 * Shows one channel and its course, both read from the launching Intent's parcelable extras, with
 * header texts and a two-tab pager of members and files. onCreate fills the texts, then sets up
 * the toolbar and the pager. The channel read there also feeds the pager adapter and the analytics
 * call on destroy. The MVI base class gets its view model through getViewModel.
 */
package com.community.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.community.mvi.BaseMviActivity
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.CourseDetail
import com.galridex.reader.R
import databinding.ActivityChannelDetailsBinding
import community.ui.MembersFragment
import community.ui.RecentFilesFragment
import app.community.media.Analytics2
import app.community.media.ChannelStore
import com.community.mvi.CommunityDrawerEvent
import com.community.mvi.CommunityDrawerState
import com.community.mvi.CommunityDrawerViewModel

class ChannelDetailsActivity  : BaseMviActivity<CommunityDrawerState, CommunityDrawerEvent, CommunityDrawerViewModel>() {

    private val channelViewModel: CommunityDrawerViewModel by viewModels()
    private val TAG = "ChannelDetailsActivity"
    lateinit var binding: ActivityChannelDetailsBinding
    /**
     * Null when the "CHANNEL" extra is absent, and then no pager adapter is set.
     */
    var channel: ChannelModel? = null
    private var courseDetail: CourseDetail? = null

    override fun getViewModel(): CommunityDrawerViewModel {
        return channelViewModel
    }

    override fun renderViewState(state: CommunityDrawerState) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_channel_details)
        channel = intent.getParcelableExtra<ChannelModel>("CHANNEL")
        courseDetail = intent.getParcelableExtra<CourseDetail>("COURSE_DETAIL")

        binding.channelNameText.text = "#${channel?.name}"
        binding.channelDescriptionText.text = channel?.description
        binding.courseNameText.text = courseDetail?.title
        binding.createdOnText.text = "Created on ${ChannelStore.formatDate(channel?.createdAt)}"
        binding.courseInfoText.text = ChannelStore.formatMessage(courseDetail?.summary)

        setupActionBar()
        setupViewPager()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logs the channel and course values read in onCreate; course fields that are absent are
        // passed as null.
        Analytics2.logEvent(channel, courseDetail?.courseId, courseDetail?.title)
    }

    private fun initViews() {

    }

    /**
     * The home (close) button finishes the activity, but the item is still passed on to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_comm)
        }

        supportActionBar?.title = ""
    }

    private fun setupViewPager() {
        // With a null channel the let block is skipped, so the pager gets a null adapter and has
        // no pages, and the tab row gets no tabs.
        val adapter = channel?.let { ChannelPagerAdapter(supportFragmentManager, it) }
        binding.viewPager.adapter = adapter
        binding.tabLayout.setupWithViewPager(binding.viewPager)
    }

    /**
     * Fixed two-page adapter: page 0 is the members fragment and page 1 the recent files fragment,
     * both built from the same channel.
     */
    class ChannelPagerAdapter constructor(
        fm: FragmentManager,
        private val channelModel: ChannelModel
    ) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            // Any position other than 0 yields the files fragment; with a count of 2 that is only
            // position 1.
            return if (position == 0) MembersFragment.newInstance(channelModel) else RecentFilesFragment.newInstance(channelModel)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return if (position == 0) "   Members   " else "   Files   "
        }
    }

}
