/*
 * Hosts the Compose chat screen inside a classic Fragment and passes it the activity-scoped
 * ChatViewModel.
 */
package app.chapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.chat2.ChatViewModel
import chat.ui.ChatContent

class ComposeHostFragment : Fragment() {

    /**
     * A marker interface with no members that the hosting activity can implement.
     */
    interface ComposeHostListener

    /**
     * Set only when the attached context implements ComposeHostListener, and left null otherwise.
     */
    private var listener: ComposeHostListener? = null

    // Activity-scoped ViewModel.
    private val viewModel: ChatViewModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ComposeHostListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // retainInstance keeps this fragment object alive across configuration changes.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Builds a fresh ComposeView every time the view is created, and the chat content reads
        // its state from the shared ViewModel.
        return ComposeView(requireContext()).apply {
            setContent {
                ChatContent(chatViewModel = viewModel)
            }
        }
    }
}
