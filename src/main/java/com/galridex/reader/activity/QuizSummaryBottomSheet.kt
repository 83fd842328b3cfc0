/*
 * Shows a bottom sheet of quiz answer counts, either for the whole quiz when the user asks to
 * finish it, or for one named section. onCreate applies the sheet style, onCreateDialog keeps the
 * dialog so it can open fully expanded, and onCreateView reads the string arguments and the
 * activity-scoped QuizViewModel before filling the views in bindSummary. The submit button asks
 * the view model for a review only in finish mode, then closes the sheet. Every dismissal, whether
 * from submit or any other close, calls startQuiz on the view model.
 */
package com.galridex.reader.activity

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.models.QuizSummaryDataModel
import databinding.QuizSummaryBottomSheetBinding
import resources.ColorRes
import resources.DrawableRes
import resources.StringRes
import resources.StyleResources
import app.chat2.QuizViewModel

class QuizSummaryBottomSheet : BottomSheetDialogFragment() {
    private var bottomSheetDialog: BottomSheetDialog? = null
    private lateinit var binding: QuizSummaryBottomSheetBinding
    private lateinit var viewModel: QuizViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate, so it is already in place when onCreateDialog
        // builds the dialog.
        setStyle(STYLE_NORMAL, StyleResources.BottomSheetDialog)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is kept in a field so the show listener and the submit click can reach it;
        // the cast fails if the superclass returns any other dialog type.
        bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        bottomSheetDialog!!.setOnShowListener {
            expandOnShow(it)
        }
        return bottomSheetDialog!!
    }

    private fun expandOnShow(it: DialogInterface) {
        // Without this the sheet opens in its default collapsed state rather than at full height.
        bottomSheetDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = QuizSummaryBottomSheetBinding.inflate(inflater, container, false)

        // Scoped to the host activity, so this sheet shares its QuizViewModel instance with other
        // components that get it from the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(QuizViewModel::class.java)

        // The arguments bundle must be set, but each of the three strings may be absent; "name"
        // must be present only in section mode, where it is dereferenced.
        val section = arguments!!.getString("name")
        val timeLeft = arguments!!.getString("TIME_LEFT")
        val threshold = arguments!!.getString("QUIZ_SUBMIT_TIME_THRESHOLD")

        bindSummary(section, timeLeft, threshold)

        binding.btnSubmit.setOnClickListener(this::onSubmitClick)

        return binding.root
    }

    private fun onSubmitClick(view: View) {
        // finishRequested must hold a value here; outside finish mode the button only closes the
        // sheet.
        if (viewModel.finishRequested.value!!) {
            viewModel.requestReview()
        }
        // Dismissing runs onDismiss, which restarts the quiz through the view model.
        bottomSheetDialog?.dismiss()
    }

    private fun bindSummary(
        section: String?,
        timeLeft: String?,
        threshold: String?
    ) {

        val summary: QuizSummaryDataModel?

        if (viewModel.finishRequested.value == true) {
            binding.tvSummaryHeading.text = resources.getString(StringRes.submit_quiz_heading)
            binding.btnSubmit.text = resources.getString(StringRes.submit)

            // In finish mode the first entry of sectionSummaries is used, so that list must be
            // non-empty and its first item must be a QuizSummaryDataModel, or this line throws.
            summary = viewModel.sectionSummaries.value!![0] as QuizSummaryDataModel
            if (!timeLeft.isNullOrEmpty()) {
                binding.tvRemainingTime.text = resources.getString(StringRes.remaining_time_quiz, timeLeft)
                binding.remainingTimeView.visibility = View.VISIBLE
                binding.tvRemainingTime.visibility = View.VISIBLE
            }

            // Any non-empty threshold string disables and greys out the submit button and shows
            // the threshold message, leaving the sheet only closable.
            if (!threshold.isNullOrEmpty()) {
                binding.tvSubmitThreshold.text =
                    resources.getString(StringRes.quiz_submit_time_threshold, threshold)
                binding.btnSubmit.isEnabled = false
                binding.btnSubmit.background =
                    ContextCompat.getDrawable(requireContext(), DrawableRes.bg_grey_quiz_btn)
                binding.btnSubmit.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        ColorRes.grey_dark
                    )
                )
                binding.tvSubmitThreshold.visibility = View.VISIBLE
            }
        } else {
            binding.tvSummaryHeading.text = resources.getString(StringRes.section_summary, section)
            // In section mode the lookup may return null, in which case the counts below are left
            // as inflated.
            summary = viewModel.findSummaryBySection(section!!)
        }

        summary?.apply {
            binding.tvAnsweredCount.text = answeredQuestions.toString()
            binding.tvNotVisitedCount.text = notVisited.toString()
            binding.tvUnansweredCount.text = unAnsweredQuestions.toString()
            binding.tvMarkedForReviewCount.text = markedForReview.toString()
            binding.tvAnsweredMarkedCount.text = answeredAndMarkedForReview.toString()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs on every close, including after a review request from the submit button.
        viewModel.startQuiz()
    }
}
