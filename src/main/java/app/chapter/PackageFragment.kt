package app.chapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.chat.ChatScreen
import app.chat2.PrivateChatViewModel

class PackageFragment : Fragment() {
    /**
     * activityViewModels scopes the view model to the host activity, so this fragment shares one
     * PrivateChatViewModel instance with every other fragment of that activity that asks for it.
     */
    private val viewModel: PrivateChatViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The screen is built in Compose and hosted in a ComposeView instead of an inflated
        // layout.
        return ComposeView(requireContext()).apply {
            setContent { ChatScreen(viewModel) }
        }
    }

}
