/*
 * Shows a localized prompt and a button. The button opens MembershipPlanDialog with the source
 * "community_dashboard" and records a plans-viewed analytics event with the same source. All three
 * labels are set in onViewCreated, after the binding has been inflated.
 */
package app.membership

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.galridex.reader.utility.AnalyticsHelper
import databinding.FragmentCommunityLockedBinding
import resources.LayoutRes
import resources.StringRes

class CommunityLockedFragment : BaseAppFragment() {

    lateinit var binding: FragmentCommunityLockedBinding
    companion object

    private fun showMembershipDialog(view: View) {
        // The dialog factory and the analytics call receive the same source string, so both refer
        // to the same entry point.
        val membershipPlanDialog = MembershipPlanDialog.newInstance("community_dashboard")
        // The dialog is shown on the activity's supportFragmentManager rather than
        // childFragmentManager, so the host activity owns it, not this fragment.
        membershipPlanDialog.show(requireActivity()
            .supportFragmentManager, membershipPlanDialog.tag)
        AnalyticsHelper.trackMembershipPlansViewed("community_dashboard")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutRes.fragment_community_locked, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.text = applicationLevel
            .getLocalizedString(StringRes.want_to_participate_in_this_conversation,
                "want_to_participate_in_this_conversation")

        binding.subtitleText.text = applicationLevel
            .getLocalizedString(StringRes.join_any_community_to_chat_or_ask_your_questions,
                "join_any_community_to_chat_or_ask_your_questions")

        binding.becomeMemberButton.text = applicationLevel
            .getLocalizedString(StringRes.become_a_member, "become_a_member")
        // The click listener is set only after the button text, inside onViewCreated, because
        // binding exists only once onCreateView has run.
        binding.becomeMemberButton
            .setOnClickListener{view -> showMembershipDialog(view) }

    }
}
