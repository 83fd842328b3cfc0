/*
 * Builds the poll panel in code and drives it entirely from the shared view model's LiveData. A
 * new poll detail rebuilds the option buttons, and picks go into the view model's answer set. The
 * results flag swaps the options for per-option percentages, and a refresh while results are shown
 * dismisses the poll. Because the observers are bound to the view lifecycle, they stop when the
 * view is destroyed.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.PollAnswerStatsAdapter
import app.chat2.WebinarPollViewModel
import com.galridex.reader.models.AnswerAttemptStat
import com.galridex.reader.models.PollDetail
import com.galridex.reader.utility.PollBindingAdapters
import com.galridex.reader.utility.QuestionType

/**
 * The large-scale webinar's poll panel, over the activity's WebinarPollViewModel: the poll's
 * options (True and False, or A to F), submit (the activity sends the picked answers), then each
 * option's share of the answers (PollAnswerStatsAdapter) and whether the learner's answer was right.
 * The refresh that follows the results closes the panel.
 */
class LlhlsPollFragment : Fragment() {

    private val viewModel: WebinarPollViewModel by activityViewModels()
    lateinit var titleText: TextView
    lateinit var optionsLayout: LinearLayout
    lateinit var submitButton: Button
    lateinit var statusText: TextView
    lateinit var statsList: RecyclerView
    private lateinit var statsAdapter: PollAnswerStatsAdapter
    /**
     * The current poll's option labels, kept so the results are listed in the same order.
     */
    private var options = listOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        titleText = TextView(context)
        optionsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Submit starts disabled and becomes usable only once an answer is picked.
        submitButton = Button(context).apply { text = "Submit"; isEnabled = false }
        statusText = TextView(context)
        statsAdapter = PollAnswerStatsAdapter(viewModel)
        statsList = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = statsAdapter
            visibility = View.GONE
        }
        submitButton.setOnClickListener {
            // Disabled at once, so repeated taps cannot submit again before the panel changes.
            submitButton.isEnabled = false
            viewModel.showPoll()
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The literal is a Long in Kotlin, so toInt turns it into the ARGB colour int for
            // opaque white.
            setBackgroundColor(0xFFFFFFFF.toInt())
            listOf(titleText, optionsLayout, submitButton, statusText, statsList).forEach { addView(it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getPollDetail().observe(viewLifecycleOwner) { poll -> if (poll != null) showPoll(poll) }
        viewModel.getResultsVisible().observe(viewLifecycleOwner) { visible -> if (visible) showResults() }
        viewModel.getPollState().observe(viewLifecycleOwner) { state -> PollBindingAdapters.setPollStatusText(statusText, state) }
        // A refresh closes the panel only once results are on screen; before that it is ignored.
        viewModel.getRefreshEvent().observe(viewLifecycleOwner) { refresh ->
            if (refresh && viewModel.getResultsVisible().value == true) viewModel.dismissPoll()
        }
    }

    private fun showPoll(poll: PollDetail) {
        titleText.text = "Poll ${poll.pollNumber ?: ""}"
        // Binary-choice polls always show True and False; others take as many letters as
        // pollOptions says: 4 gives A to D, null gives none, and anything above 6 stops at F.
        options = if (poll.type == QuestionType.BINARY_CHOICE.value) listOf("True", "False")
        else listOf("A", "B", "C", "D", "E", "F").take(poll.pollOptions ?: 0)
        // Every type except multiple-correct allows only one pick.
        val single = poll.type != QuestionType.MULTIPLE_CORRECT.value
        optionsLayout.removeAllViews()
        for (option in options) {
            optionsLayout.addView(Button(requireContext()).apply {
                text = option
                setOnClickListener { onOptionClicked(this, option, single) }
            })
        }
        statsList.visibility = View.GONE
        optionsLayout.visibility = View.VISIBLE
        submitButton.visibility = View.VISIBLE
    }

    /** A single-answer poll keeps one pick; a multiple-answer poll toggles each option. */
    private fun onOptionClicked(button: Button, option: String, single: Boolean) {
        if (viewModel.getSelectedAnswers().contains(option)) {
            viewModel.removeAnswer(option)
            button.isSelected = false
        } else {
            if (single) {
                // Copied with toList before removing, so the view model's collection is not
                // changed while it is iterated; then every button is cleared, not just the old
                // pick.
                viewModel.getSelectedAnswers().toList().forEach { viewModel.removeAnswer(it) }
                for (i in 0 until optionsLayout.childCount) optionsLayout.getChildAt(i).isSelected = false
            }
            viewModel.addAnswer(option)
            button.isSelected = true
        }
        // Re-evaluated after every click, so removing the last pick disables submit again.
        submitButton.isEnabled = viewModel.getSelectedAnswers().isNotEmpty()
    }

    private fun showResults() {
        // Without stats yet, nothing is drawn, even though the results flag is set.
        val stats = viewModel.getPollAnswerStats().value ?: return
        viewModel.checkAnswer()
        val total = stats.totalAttempts
        statsAdapter.submitList(options.map { option ->
            val count = stats.answerAttempts?.get(option) ?: 0
            // Gives whole-number percentages, rounded down: 7 of 20 answers gives 35 and 1 of 3
            // gives 33. Zero attempts gives 0 instead of dividing by zero, and an option with no
            // entry counts as 0.
            AnswerAttemptStat(option, if (total == 0) 0 else count * 100 / total)
        })
        optionsLayout.visibility = View.GONE
        submitButton.visibility = View.GONE
        statsList.visibility = View.VISIBLE
    }
}
