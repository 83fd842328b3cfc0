/*
 * Shows a list of reactions, passed in through its arguments, in a RecyclerView backed by
 * ReactionAdapter. newInstance stores the title and the reaction list in a Bundle. onViewCreated
 * reads them back after onCreateView has inflated the binding that the adapter is set on. When the
 * title is "All", the reactions are first collapsed into one entry per emoji, and each entry
 * carries the joined names of the members who used that emoji.
 */
package community.ui

import app.community.adapters.ReactionAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import app.community.media.ChannelStore
import com.galridex.reader.community.Reaction
import databinding.MembersFragmentBinding
import resources.LayoutRes as LayoutIds

class MembersFragment2 : Fragment() {

    lateinit var binding: MembersFragmentBinding

    companion object {

        /**
         * Either value may be null, and a null list means onViewCreated sets no adapter at all.
         */
        fun newInstance(title: String?, reactions: ArrayList<Reaction>?) : MembersFragment2 {
            return MembersFragment2().apply {
                val bundle = Bundle()
                bundle.putString("EXTRA_TITLE", title)
                bundle.putParcelableArrayList("REACTIONS_LIST", reactions)
                arguments = bundle
            }
        }
    }

    private var title: String? = ""
    private var reactions: ArrayList<Reaction>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            LayoutIds.fragment_members,
            container,
            false
        )

        // Its return value is ignored, because the inflated binding root is the view this fragment
        // returns.
        super.onCreateView(inflater, container, savedInstanceState)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = arguments?.getString("EXTRA_TITLE")
        reactions = arguments?.getParcelableArrayList("REACTIONS_LIST")

        // String?.equals is null-safe, so a missing title skips grouping rather than failing.
        if (title.equals("All")) {
            val emojisList = arrayListOf<Reaction>()
            val emojisMap = hashMapOf<String, ArrayList<Reaction?>?>()

            reactions?.forEach { reaction ->
                val emoji = reaction.emoji!!
                // The key joins emoji and emojiId with "^^^", so the same emoji with two different
                // ids forms two groups; for example, emoji "X" with id 7 gives "X^^^7".
                val key = "${emoji}^^^${reaction.emojiId}"

                val emojiPojosList: ArrayList<Reaction?> = emojisMap[key] ?: arrayListOf()
                emojiPojosList.add(reaction)
                emojisMap[key] = emojiPojosList
            }

            // Each group becomes a new Reaction whose emojiKey is the group key and whose
            // memberNames is the comma-joined display names, so members A then B give "A, B".
            // Reactions with no member add nothing. Groups come out in HashMap iteration order,
            // not in input order.
            emojisMap.entries.forEach { entry ->
                val key = entry.key
                val list = entry.value
                val reaction = Reaction()

                reaction.emojiKey = key

                list?.forEach {
                    it?.member?.let { member ->
                        val text = if (reaction.memberNames.isNullOrEmpty()) {
                            ChannelStore.displayName(member)
                        } else {
                            "${reaction.memberNames}, ${ChannelStore.displayName(member)}"
                        }

                        reaction.memberNames = text
                    }
                }

                emojisList.add(reaction)
            }

            // The grouped list replaces the list from the arguments, so the adapter below receives
            // one row per emoji.
            reactions = emojisList
        }

        reactions?.let { reactions ->
            val activity: AppCompatActivity = requireActivity() as AppCompatActivity

            binding.recyclerView.adapter =
                ReactionAdapter(
                    activity,
                    reactions
                )
        }
    }
}
