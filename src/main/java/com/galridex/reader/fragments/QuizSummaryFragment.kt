/*
 * Shows a Compose summary of a finished quiz inside a data-bound layout, fed by the quizSummaries
 * and headerName flows of the activity-scoped QuizViewModel. onViewCreated fetches the view model
 * first, then sets up the Compose content and the back handler, both of which read it. The host
 * learns of dismissal through a SummaryListener registered with setListener. Finishing asks the
 * view model for a review, while a back press restarts the quiz.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import databinding.QuizSummaryBinding
import resources.LayoutRes
import app.chat2.QuizViewModel

class QuizSummaryFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(): QuizSummaryFragment {
            return QuizSummaryFragment().apply {
                arguments = Bundle()
            }
        }
    }

    interface SummaryListener {
        fun onDismissRequested()
    }

    private lateinit var binding: QuizSummaryBinding
    private lateinit var quizViewModel: QuizViewModel
    /**
     * Set by the host. While it is null, dismissal requests are silently skipped and only the view
     * model calls run.
     */
    private var listener: SummaryListener? = null

    // Back press closes the summary and hands control back to the quiz.
    private fun registerBackPressHandler() {
        // The callback is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        // Because it is created enabled, it takes every back press while the view lives.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Log.e("backPressSummaryScreeen", "called")

                    listener?.onDismissRequested()
                    quizViewModel.startQuiz()
                }
            }
        )
    }

    @Composable
    private fun renderSummary() {
        // Collection pauses when the lifecycle falls below STARTED, and each new value recomposes
        // the summary.
        val summaries = quizViewModel.quizSummaries.collectAsStateWithLifecycle()
        val headerName = quizViewModel.headerName.collectAsStateWithLifecycle()

        MaterialTheme {
            val viewState = SummaryViewState(
                summaries = getListValue(summaries),
                headerName = getStringValue(headerName)
            )

            val content = SummaryContent(
                onFinish = { onSummaryFinished() },
                viewState = viewState
            )

            content()
        }
    }

    private fun onSummaryFinished() {
        quizViewModel.requestReview()
        listener?.onDismissRequested()
    }

    fun setListener(listener: SummaryListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            LayoutRes.fragment_quiz_summary,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must come before setupSummaryContent and registerBackPressHandler, since both read
        // quizViewModel and the lateinit field would throw if unset.
        quizViewModel = ViewModelProvider(requireActivity()).get(QuizViewModel::class.java)

        setupSummaryContent()
        registerBackPressHandler()
    }

    private fun setupSummaryContent() {
        val composeView = binding.composeView
        // The composition is disposed along with the fragment's view lifecycle, not when the view
        // is detached from the window.
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeView.setContent {
            renderSummary()
        }
    }

    /**
     * These casts throw ClassCastException if a flow holds a value of a different type.
     */
    private fun getListValue(holder: State<*>): List<*> =
        holder.value as List<*>

    private fun getStringValue(holder: State<*>): String =
        holder.value as String
}
