/*
 * Shows one live poll: it builds answer rows from the poll detail, runs a mm:ss countdown to the
 * poll's end time, collects the user's choices and then swaps in a status panel or a per-option
 * percentage breakdown. LiveData observers on an activity-scoped view model drive everything; the
 * view model holds the chosen answers and poll statistics, while this fragment owns the row lists
 * and the single active timer. pollDetail must already hold a value before most other callbacks
 * run, since they read it with a non-null assertion.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.chat2.LiveClassViewModel2
import app.membership.BaseAppFragment
import adapters.OptionClickCallback
import adapters.AnswerStatAdapter
import adapters.PollOptionAdapter
import com.galridex.reader.models.AnswerAttemptStat
import com.galridex.reader.models.PollAnswerOption
import com.galridex.reader.models.PollDetail
import com.galridex.reader.utility.AnswerStatus
import com.galridex.reader.utility.QuestionType
import databinding.FragmentPollBinding
import resources.ColorRes
import resources.DrawableRes
import resources.LayoutRes
import resources.StringRes

/**
 * Each observer callback rebuilds or toggles parts of the same layout, so the order in which
 * LiveData values arrive decides which panel ends up visible.
 */
class PollFragment : BaseAppFragment() {

    /**
     * Set in onCreateView and used by every other method, so no view work may happen before
     * inflation.
     */
    private lateinit var binding: FragmentPollBinding
    /**
     * Taken from the activity's ViewModelProvider, so it is shared with other fragments of the
     * same activity and outlives this fragment's view.
     */
    private lateinit var viewModel: LiveClassViewModel2
    private lateinit var adapter: PollOptionAdapter
    private lateinit var pollAnswerStatsAdapter: AnswerStatAdapter
    /**
     * Backing list for the option rows. It is rebuilt in place by setupPollOptions and indexed by
     * adapter position in onOptionClicked.
     */
    private lateinit var pollOptions: MutableList<PollAnswerOption>
    /**
     * Backing list for the result rows. It is cleared and refilled by updateAnswerStats each time
     * results are shown.
     */
    private lateinit var answerAttemptStats: MutableList<AnswerAttemptStat>
    /**
     * Holds the one timer that may be running. Callers cancel the old timer before startCountDown
     * replaces this reference, so a stale timer cannot keep writing to tvTimer.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Index in pollOptions of the option clicked last, or NO_POSITION after a fresh option list.
     * The single-choice rule uses it to find the option to clear.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container, as the fragment framework adds the returned
        // root itself.
        binding =
            DataBindingUtil.inflate(inflater, LayoutRes.fragment_poll, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model must be assigned before initAdapter, because AnswerStatAdapter is built
        // with it.
        viewModel = ViewModelProvider(requireActivity()).get(LiveClassViewModel2::class.java)
        binding.viewModel = viewModel
        // Both lists are created before the observers are registered, since any observer callback
        // may fill or clear them.
        pollOptions = ArrayList()
        answerAttemptStats = ArrayList()
        initAdapter()
        observeViewModel()
    }

    private fun observeViewModel() {
        // Status strings go to updateStatusView, which decides whether the question, a verdict
        // panel or nothing is shown.
        viewModel.pollState.observe(this) {
            updateStatusView(it)
        }

        // Only this observer is tied to the view lifecycle; the other three are tied to the
        // fragment itself.
        viewModel.pollDetail.observe(viewLifecycleOwner, this::onPollDetailChanged)
        viewModel.answerSubmitted.observe(this, this::onShowResultsChanged)
        viewModel.endTimeUpdated.observe(this, this::onTimerResetChanged)
    }

    /**
     * A null detail is ignored. The option list and timer are only rebuilt while the poll is
     * active and its end time is still in the future.
     */
    private fun onPollDetailChanged(pollDetail: PollDetail?) {
        pollDetail?.let {
            val endTime = pollDetail.endEpoch
            // Remaining time in milliseconds. For example, an endEpoch 90000 ms past the current
            // clock gives 90000, which the timer shows as 01:30.
            val millisInFuture = endTime - System.currentTimeMillis()

            if (millisInFuture > 0 && it.active) {
                setupPollOptions(it.pollOptions, it.type)
                // The previous countdown is cancelled first, so two timers never tick into the
                // same text view.
                countDownTimer?.cancel()
                startCountDown(millisInFuture)
            }
        }
    }

    /**
     * A false value leaves the layout as it is. On true, the question list and status panel are
     * replaced by the results list.
     */
    private fun onShowResultsChanged(showResult: Boolean) {
        if (showResult) {
            if (viewModel.pollDetail.value != null) {
                val pollOptions = viewModel.pollDetail.value!!.pollOptions
                // pollOptions on the detail is the number of options, not the option rows.
                // updateAnswerStats uses it as the row count for lettered polls.
                updateAnswerStats(pollOptions, viewModel.pollDetail.value!!.type)
                binding.rvPollOptions.visibility = View.GONE
                binding.layoutPollStatus.visibility = View.GONE
                binding.layoutAnswerStats.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Restarts the countdown from the poll's current endEpoch, so a changed end time takes effect
     * without rebuilding the options.
     */
    private fun onTimerResetChanged(endTimeUpdated: Boolean) {
        if (endTimeUpdated) {
            countDownTimer?.cancel()
            startCountDown(viewModel.pollDetail.value!!.endEpoch - System.currentTimeMillis())
        }
    }

    private fun initAdapter() {

        // Adapter row clicks are routed through OptionClickCallback to onOptionClicked, together
        // with the row's position.
        val listener: (PollAnswerOption, Int) -> Unit =
            { item: PollAnswerOption, position: Int ->
                onOptionClicked(item, position)
            }

        val pollOptionClickCallback =
            OptionClickCallback(listener)
        adapter = PollOptionAdapter(pollOptionClickCallback)
        binding.rvPollOptions.adapter = adapter
        pollAnswerStatsAdapter = AnswerStatAdapter(viewModel)
        binding.rvAnswerStats.adapter = pollAnswerStatsAdapter
        // Submit starts disabled and only becomes enabled once onOptionClicked finds at least one
        // selected answer.
        setSubmitEnabled(false)
    }

    /**
     * Toggles the clicked option and mirrors the change into the view model's answer set. The
     * item's selected flag must be non-null here.
     */
    private fun onOptionClicked(item: PollAnswerOption, position: Int) {
        item.selected = !item.selected!!

        if (item.selected!!) {
            viewModel.addAnswer(item.option)
        } else {
            viewModel.removeAnswer(item.option)
        }

        // The poll type is read on each click, so the single-choice rule follows the current poll
        // detail rather than the one the rows were built from.
        val pollType = viewModel.pollDetail.value!!.type

        // Only one answer may stay selected for single-choice polls, so the previous one is cleared
        if (pollType == QuestionType.SINGLE_CORRECT.value || pollType == QuestionType.BINARY_CHOICE.value) {
            // Example: in a single-correct poll, clicking B (position 1) and then C (position 2)
            // selects C, then clears B on its row and in the view model. Clicking the same row
            // twice only toggles it off.
            if (selectedPosition != RecyclerView.NO_POSITION && selectedPosition != position) {
                pollOptions[selectedPosition].selected = false
                viewModel.removeAnswer(pollOptions[selectedPosition].option)
                adapter.notifyItemChanged(selectedPosition)
            }
        }

        // Recorded even when the click deselected the option, so a later click on another row also
        // clears and removes this already cleared option.
        selectedPosition = position
        adapter.notifyItemChanged(position)

        // True when the view model holds at least one selected answer, and this value enables the
        // submit button.
        val disableSubmit =
            !viewModel!!.selectedAnswers.isNullOrEmpty()

        setSubmitEnabled(disableSubmit)

    }

    /**
     * A null or empty type returns at once, which also skips the leaderboard check below. Binary
     * polls never show the label.
     */
    private fun updatePollTypeLabel(pollType: String?) {
        if (pollType.isNullOrEmpty()) {
            return
        } else if (pollType == QuestionType.BINARY_CHOICE.value) {
            binding.tvPollType.visibility = View.GONE
        } else if (pollType == QuestionType.SINGLE_CORRECT.value) {
            binding.tvPollType.visibility = View.VISIBLE
            binding.tvPollType.text = resources.getString(StringRes.single_correct_answers)
        } else if (pollType == QuestionType.MULTIPLE_CORRECT.value) {
            binding.tvPollType.visibility = View.VISIBLE
            binding.tvPollType.text = resources.getString(StringRes.multiple_correct_answers)
        }

        // Only an explicit false hides the label. A leaderboard flag of true or null keeps
        // whatever visibility the type branch set.
        if (viewModel.pollDetail.value!!.includeInLeaderBoard == false) {
            binding.tvPollType.visibility = View.GONE
        }
    }

    /**
     * An empty status hides only the status panel. An unrecognised non-empty status changes
     * nothing.
     */
    private fun updateStatusView(pollStatus: String?) {
        if (pollStatus.isNullOrEmpty()) {
            binding.layoutPollStatus.visibility = View.GONE
            return
        }
        // No active poll: shows the empty-state image and message, hides the question, type label
        // and results, and stops the timer.
        if (pollStatus == AnswerStatus.NO_POLL.value) {

            binding.imgPollStatus.background =
                AppCompatResources.getDrawable(
                    requireContext(),
                    DrawableRes.ic_poll_empty
                )

            binding.tvStatusTitle.visibility = View.GONE
            binding.tvStatusMessage.text = resources.getString(StringRes.poll_not_active)
            binding.layoutPollStatus.visibility = View.VISIBLE
            binding.layoutPollQuestion.visibility = View.GONE
            binding.tvPollType.visibility = View.GONE
            binding.layoutAnswerStats.visibility = View.GONE
            countDownTimer?.cancel()

        } else if (pollStatus == AnswerStatus.CORRECT.value) {

            // For polls kept off the leaderboard no verdict is shown. The status panel is hidden
            // and the view model is told the answer was submitted.
            if (viewModel.pollDetail.value!!.includeInLeaderBoard == false) {
                binding.layoutPollStatus.visibility = View.GONE
                viewModel.markAnswerSubmitted()
            } else {

                binding.imgPollStatus.background = AppCompatResources.getDrawable(
                    requireContext(), DrawableRes.ic_poll_success
                )

                binding.tvStatusTitle.text =
                    resources.getString(StringRes.well_done)
                binding.tvStatusTitle.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        ColorRes.poll_text_green
                    )
                )
                binding.tvStatusTitle.visibility = View.VISIBLE
                // Lists the correct answers from pollStats, which must be non-null whenever this
                // branch runs.
                binding.tvStatusMessage.text =
                    resources.getString(
                        StringRes.correct_poll_answer,
                        joinAnswers(viewModel.pollStats.value!!.correctAnswers)
                    )
                binding.layoutPollStatus.visibility = View.VISIBLE
            }


            binding.layoutPollQuestion.visibility = View.GONE
            binding.tvPollType.visibility = View.GONE
            countDownTimer?.cancel()

        } else if (pollStatus == AnswerStatus.INCORRECT.value) {

            if (viewModel.pollDetail.value!!.includeInLeaderBoard == false) {
                binding.layoutPollStatus.visibility = View.GONE
                viewModel.markAnswerSubmitted()
            } else {

                // Same layout as the correct branch, with the error image, wrong answer title and
                // red text.
                binding.imgPollStatus.background =
                    AppCompatResources.getDrawable(
                        requireContext(),
                        DrawableRes.ic_poll_error
                    )

                binding.tvStatusTitle.text =
                    resources.getString(StringRes.wrong_answer)
                binding.tvStatusTitle.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        ColorRes.poll_text_red
                    )
                )
                binding.tvStatusTitle.visibility = View.VISIBLE
                binding.tvStatusMessage.text =
                    resources.getString(
                        StringRes.correct_poll_answer,
                        joinAnswers(viewModel.pollStats.value!!.correctAnswers)
                    )
                binding.layoutPollStatus.visibility = View.VISIBLE
            }

            binding.layoutPollQuestion.visibility = View.GONE
            binding.tvPollType.visibility = View.GONE
            countDownTimer?.cancel()
        } else if (pollStatus == AnswerStatus.TIME_UP.value) {
            // Time up follows the same pattern, except that the correct-answer message is
            // optional.
            if (viewModel.pollDetail.value!!.includeInLeaderBoard == false) {
                binding.layoutPollStatus.visibility = View.GONE
                viewModel.markAnswerSubmitted()
            } else {

                binding.imgPollStatus.background =
                    AppCompatResources.getDrawable(
                        requireContext(),
                        DrawableRes.ic_poll_timeup
                    )

                binding.tvStatusTitle.text =
                    resources.getString(StringRes.time_up)
                binding.tvStatusTitle.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        ColorRes.poll_text_purple
                    )
                )

                binding.tvStatusTitle.visibility = View.VISIBLE

                // The message is only replaced when pollStats holds a non-empty list of correct
                // answers. Otherwise tvStatusMessage keeps the text it already had.
                if (viewModel.pollStats.value != null) {

                    val resultSet = viewModel.pollStats.value!!.correctAnswers
                    if (resultSet != null && resultSet.isNotEmpty()) {
                        binding.tvStatusMessage.text =
                            resources.getString(
                                StringRes.correct_poll_answer,
                                joinAnswers(viewModel.pollStats.value!!.correctAnswers)
                            )
                    }

                }
                binding.layoutPollStatus.visibility = View.VISIBLE
            }

            binding.layoutPollQuestion.visibility = View.GONE
            binding.tvPollType.visibility = View.GONE
            countDownTimer?.cancel()

        } else if (pollStatus == AnswerStatus.POLL_RECEIVED.value) {
            binding.layoutPollStatus.visibility = View.GONE
            binding.layoutAnswerStats.visibility = View.GONE
            binding.layoutPollQuestion.visibility = View.VISIBLE

        }
    }

    /**
     * Joins the answers with ", " and adds no separator after the last. For example, ["A", "C"]
     * gives "A, C", a single answer gives just that answer, and null or an empty list gives "".
     */
    private fun joinAnswers(answers: List<String?>?): String {

        if (answers != null) {
            val temp = StringBuilder()
            for (i in 1..answers.size) {
                if (answers.size > 1) {
                    if (i != answers.size) {
                        temp.append("${answers[i - 1]}, ")
                    } else {
                        temp.append(answers[i - 1])
                    }
                } else {
                    temp.append(answers[i - 1])
                }
            }
            return temp.toString()
        } else {
            return ""
        }
    }

    /**
     * Ticks once per second. It does not cancel an earlier timer itself, so callers must do that
     * first.
     */
    private fun startCountDown(millisInFuture: Long) {
        countDownTimer = PollCountDownTimer(millisInFuture, 1000)
        countDownTimer!!.start()
    }

    /**
     * noOfOptions is only used for lettered polls; binary polls always get exactly True and False.
     * An unrecognised type leaves the list empty.
     */
    private fun setupPollOptions(noOfOptions: Int, pollType: String?) {

        // Clearing the old rows makes stored positions invalid, so the single-choice tracker is
        // reset along with them.
        if (pollOptions.isNotEmpty()) {
            pollOptions.clear()
            selectedPosition = RecyclerView.NO_POSITION
        }

        if (pollType == QuestionType.BINARY_CHOICE.value) {
            val trueOption = PollAnswerOption("True")
            val falseOption = PollAnswerOption("False")
            pollOptions.add(trueOption)
            pollOptions.add(falseOption)
        } else if (pollType == QuestionType.SINGLE_CORRECT.value) {
            addPollOptions(noOfOptions)
        } else if (pollType == QuestionType.MULTIPLE_CORRECT.value) {
            addPollOptions(noOfOptions)
        }

        // The same list object is rebuilt in place and then fully redrawn with
        // notifyDataSetChanged.
        adapter.submitList(pollOptions)
        adapter.notifyDataSetChanged()
        binding.rvPollOptions.visibility = View.VISIBLE
        // The poll number and type label are read from the view model's current detail, not from
        // the method arguments.
        binding.tvPollNumber.text = "Poll ${viewModel.pollDetail.value!!.pollNumber}"
        updatePollTypeLabel(viewModel.pollDetail.value!!.type)
    }

    /**
     * Adds one lettered option per count, A through F. Counts above 6 add nothing extra, and 0 or
     * less adds no rows.
     */
    private fun addPollOptions(noOfOptions: Int) {

        for (num in 1..noOfOptions) {
            when (num) {
                1 -> {
                    val option = PollAnswerOption("A")
                    pollOptions.add(option)
                }
                2 -> {
                    val option = PollAnswerOption("B")
                    pollOptions.add(option)
                }
                3 -> {
                    val option = PollAnswerOption("C")
                    pollOptions.add(option)
                }
                4 -> {
                    val option = PollAnswerOption("D")
                    pollOptions.add(option)
                }
                5 -> {
                    val option = PollAnswerOption("E")
                    pollOptions.add(option)
                }
                6 -> {
                    val option = PollAnswerOption("F")
                    pollOptions.add(option)
                }
            }
        }
    }

    private inner class PollCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        // Shows the remaining time as mm:ss
        override fun onTick(millisUntilFinished: Long) {

            // Integer division truncates toward zero. For example, 125400 ms left gives 125 whole
            // seconds, which is 5 seconds and 2 minutes and shows as 02:05.
            val seconds = (millisUntilFinished / 1000).toInt() % 60
            var secondsString = "$seconds"
            // Minutes wrap at 60, so 65 minutes left would show as 05:00.
            val minutes = (millisUntilFinished / (60 * 1000) % 60).toInt()
            var minutesString = "$minutes"

            // Pads single digits to two characters so the display keeps the mm:ss width.
            if (seconds < 10) {
                secondsString = "0$seconds"
            }
            if (minutes < 10) {
                minutesString = "0$minutes"
            }
            val minSecString = "$minutesString:$secondsString"

            binding.tvTimer.text = minSecString

        }

        /**
         * When the countdown runs out, only the view model is updated here; no view changes happen
         * in this class.
         */
        override fun onFinish() {
            viewModel.setCurrentTime(0)
        }
    }

    /**
     * Sets the enabled state and swaps the tint between the primary and disabled colour lists.
     */
    private fun setSubmitEnabled(isChecked: Boolean) {
        binding.btnSubmit.isEnabled = isChecked
        if (isChecked) {
            binding.btnSubmit.backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), ColorRes.colorPrimary)
        } else {
            binding.btnSubmit.backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), ColorRes.colorDisabled)
        }
    }

    /**
     * Adds one row per option, lettered A to F in order, with the percentage of totalAttempts
     * taken from the count under that letter, or 0 when the letter is missing. Example: optionSize
     * 3, counts {A: 2, C: 1} and a total of 4 give A 50, B 0, C 25.
     */
    private fun addAnswerStats(
        optionSize: Int,
        totalAttempts: Int,
        answerAttempts: Map<String, Int>,
    ) {
        // Indices above 6 match no branch, so at most six rows are added whatever optionSize is.
        for (i in 1..optionSize) {
            if (i == 1) {
                if (answerAttempts.containsKey("A")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "A",
                            calculatePercent(answerAttempts.getValue("A"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "A",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }
            } else if (i == 2) {
                if (answerAttempts.containsKey("B")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "B",
                            calculatePercent(answerAttempts.getValue("B"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "B",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }
            } else if (i == 3) {
                if (answerAttempts.containsKey("C")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "C",
                            calculatePercent(answerAttempts.getValue("C"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "C",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }
            } else if (i == 4) {
                if (answerAttempts.containsKey("D")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "D",
                            calculatePercent(answerAttempts.getValue("D"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "D",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }
            } else if (i == 5) {
                if (answerAttempts.containsKey("E")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "E",
                            calculatePercent(answerAttempts.getValue("E"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "E",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }
            } else if (i == 6) {
                if (answerAttempts.containsKey("F")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "F",
                            calculatePercent(answerAttempts.getValue("F"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "F",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }
            }
        }
    }

    /**
     * Rebuilds the results list from pollStats, which must be non-null here. Null counts in the
     * server map are treated as 0 before any lookup.
     */
    private fun updateAnswerStats(totalAnswerSize: Int, pollType: String?) {

        if (answerAttemptStats.isNotEmpty()) {
            answerAttemptStats.clear()
        }

        val answerAttempts = viewModel.pollStats.value!!.answerAttempts?.mapValues { it.value ?: 0 }
        val totalAttempts = viewModel.pollStats.value!!.totalAttempts

        // With no counts at all, every option gets 0 percent. Binary polls get True and False
        // rows, and lettered polls get totalAnswerSize rows.
        if (answerAttempts.isNullOrEmpty()) {

            if (pollType == QuestionType.BINARY_CHOICE.value) {
                answerAttemptStats.add(AnswerAttemptStat("True", calculatePercent(0, totalAttempts)))
                answerAttemptStats.add(
                    AnswerAttemptStat(
                        "False",
                        calculatePercent(0, totalAttempts)
                    )
                )
            } else if (pollType == QuestionType.SINGLE_CORRECT.value) {
                // All counts in this map are zero, and letters outside it fall back to 0 in
                // addAnswerStats anyway, so every row ends up at 0 percent.
                val attemptsA = 0
                val attemptsB = 0
                val attemptsC = 0
                val attemptsD = 0
                val answerAttemptsTemp = mapOf(
                    Pair("A", attemptsA),
                    Pair("B", attemptsB),
                    Pair("C", attemptsC),
                    Pair("D", attemptsD)
                )
                addAnswerStats(totalAnswerSize, totalAttempts, answerAttemptsTemp)

            } else if (pollType == QuestionType.MULTIPLE_CORRECT.value) {

                val attemptsA = 0
                val attemptsB = 0
                val attemptsC = 0
                val attemptsD = 0
                val attemptsE = 0
                val answerAttemptsTemp = mapOf(
                    Pair("A", attemptsA),
                    Pair("B", attemptsB),
                    Pair("C", attemptsC),
                    Pair("D", attemptsD),
                    Pair("E", attemptsE)
                )

                addAnswerStats(totalAnswerSize, totalAttempts, answerAttemptsTemp)
            }

        } else {
            // Binary results always list True then False, each falling back to 0 percent when its
            // key is missing.
            if (pollType == QuestionType.BINARY_CHOICE.value) {

                if (answerAttempts.containsKey("True")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "True",
                            calculatePercent(answerAttempts.getValue("True"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "True",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }

                if (answerAttempts.containsKey("False")) {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "False",
                            calculatePercent(answerAttempts.getValue("False"), totalAttempts)
                        )
                    )
                } else {
                    answerAttemptStats.add(
                        AnswerAttemptStat(
                            "False",
                            calculatePercent(0, totalAttempts)
                        )
                    )
                }
            } else if (pollType == QuestionType.SINGLE_CORRECT.value) {

                // Single-correct and multiple-correct polls share the same per-letter lookup,
                // driven by the option count from the poll detail.
                addAnswerStats(totalAnswerSize, totalAttempts, answerAttempts)

            } else if (pollType == QuestionType.MULTIPLE_CORRECT.value) {
                addAnswerStats(totalAnswerSize, totalAttempts, answerAttempts)
            }
        }
        // An unrecognised poll type leaves the list empty, and an empty results list is still
        // shown.
        pollAnswerStatsAdapter.submitList(answerAttemptStats)
        pollAnswerStatsAdapter.notifyDataSetChanged()
        binding.rvAnswerStats.visibility = View.VISIBLE
    }

    /**
     * Integer percentage rounded down, with 0 when nobody has answered. For example, 1 of 3
     * attempts gives 33, and 2 of 3 gives 66.
     */
    private fun calculatePercent(attempt: Int, totalAttempts: Int): Int {
        if (totalAttempts == 0) {
            return 0
        }
        val percent = (attempt * 100) / totalAttempts
        return percent
    }

    companion object
}
