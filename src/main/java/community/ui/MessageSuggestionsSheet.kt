/*
 * Shows suggested messages in a bottom sheet, built from a string list passed in its arguments.
 * The adapter receives the host MessageFragment and this sheet, so the sheet must be shown as a
 * child of a MessageFragment; with any other parent, the cast fails.
 */
package community.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import adapters.MentionSuggestionsAdapter
import binding.MessageSuggestionsBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.LayoutRes as LayoutIds

class MessageSuggestionsSheet : BottomSheetDialogFragment() {

    lateinit var binding: MessageSuggestionsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, LayoutIds.dialog_message_suggestions, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null or empty list leaves the recycler without an adapter, so the sheet opens blank.
        arguments?.getStringArrayList("MESSAGE_SUGGESTIONS")?.let { suggestions ->
            if (suggestions.isNotEmpty()) {
                binding.suggestionsRecycler.adapter =
                    MentionSuggestionsAdapter(
                        requireActivity() as AppCompatActivity,
                        parentFragment as MessageFragment,
                        this,
                        arguments?.getStringArrayList("MESSAGE_SUGGESTIONS") as ArrayList<String>
                    )
            }
        }
    }

    companion object {
        /**
         * A null list is stored as a null argument, which the view setup treats the same as having
         * no suggestions.
         */
        fun newInstance(suggestions: ArrayList<String>?): MessageSuggestionsSheet {
            return MessageSuggestionsSheet().apply {
                arguments = bundleOf(
                    "MESSAGE_SUGGESTIONS" to suggestions
                )
            }
        }
    }
}
