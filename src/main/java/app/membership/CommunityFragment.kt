/*
 * Shows the community screen. After the view is inflated, it sets a localized title and puts a new
 * CommunityFeedFragment into frame_container through this fragment's child fragment manager.
 */
package app.membership

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.galridex.reader.fragments.CommunityFeedFragment
import databinding.FragmentCommunityBinding
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class CommunityFragment : BaseAppFragment() {

    lateinit var binding: FragmentCommunityBinding
    companion object {
        fun newInstance(): CommunityFragment {
            val mFragment = CommunityFragment()
            return mFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutRes.fragment_community, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = applicationLevel.getLocalizedString(StringRes.community, "community")
        // replace removes any fragment already in frame_container, so when the view is created
        // again, the new feed takes the old one's place instead of sitting on top of it.
        childFragmentManager
            .beginTransaction()
            .replace(IdRes.frame_container, CommunityFeedFragment())
            .commit()
    }
}
