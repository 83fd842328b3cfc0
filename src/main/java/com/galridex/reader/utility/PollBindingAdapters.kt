/*
 * Data-binding adapters that turn poll data into view state: visibility, text, colors, backgrounds
 * and progress. Poll states arrive as strings and are compared with AnswerStatus values, and
 * question types are compared with QuestionType values. The adapters share no state, so each call
 * sets its view from its own arguments only. The option coloring adapters all use the same
 * three-way choice: correct list first, then wrong list, else grey. When the correct list is null
 * or empty, they leave the view's colors as they were.
 */
package com.galridex.reader.utility

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter

import com.google.android.material.progressindicator.LinearProgressIndicator

import com.galridex.reader.R

object PollBindingAdapters {

    /**
     * Joins answers with ", " between elements. For ["A", "B", "C"], i runs 1..3 and reads
     * answers[i - 1], so a comma follows A and B but not C, giving "A, B, C". ["A"] gives "A", and
     * an empty list gives an empty range and "". Used only by setPollResultText.
     */
    private fun joinAnswers(answers: List<String>?): String {
        // Ensure the answers list is not null
        if (answers != null) {
            // Use StringBuilder for efficient string concatenation
            val sb = StringBuilder()

            // Loop to join the elements with a comma and space, except for the last element
            for (i in 1..answers.size) {
                // Append each element of the list to the string builder
                if (answers.size > 1 && i != answers.size) {
                    // Add a comma after each element except the last one
                    sb.append(answers[i - 1] + ", ")
                } else {
                    // Append the last element without adding a comma
                    sb.append(answers[i - 1])
                }
            }

            // Return the final concatenated string
            return sb.toString()
        } else {
            // Return an empty string if the answers list is null
            return ""
        }
    }

    @BindingAdapter("pollState")
    @JvmStatic
    fun setPollGroupVisibility(
        group: Group,
        pollState: String
    ) {
        // Only an exact match with POLL_RECEIVED shows the group, and any other string, empty
        // included, hides it.
        if (pollState == AnswerStatus.POLL_RECEIVED.value) {
            group.visibility = View.VISIBLE
        } else {
            group.visibility = View.GONE
        }
    }

    /**
     * The third attribute, "pollSubmission", binds to the parameter showPollResult. Taken
     * together, the branches show the layout when it is not hidden and either results are shown or
     * the state is NO_POLL. For example, isHidden=false, isResultShown=false and state CORRECT
     * reach the final else and give GONE.
     */
    @BindingAdapter(value = ["isHidden", "isResultShown", "pollSubmission"])
    @JvmStatic
    fun setPollResultLayoutVisibility(
        constraintLayout: ConstraintLayout,
        isHidden: Boolean,
        isResultShown: Boolean,
        showPollResult: String
    ) {
        if (showPollResult == AnswerStatus.NO_POLL.value && !isResultShown && !isHidden) {
            constraintLayout.visibility = View.VISIBLE
        } else if (isHidden) {
            constraintLayout.visibility = View.GONE
        } else if (isResultShown && !isHidden) {
            constraintLayout.visibility = View.VISIBLE
        } else {
            constraintLayout.visibility = View.GONE
        }
    }

    /**
     * Both conditions must hold. A received poll without an answer keeps the text hidden.
     */
    @BindingAdapter(value = ["pollState", "isAnswerReceived"])
    @JvmStatic
    fun setPollReceivedTextVisibility(
        textView: TextView,
        pollState: String,
        isAnswerReceived: Boolean
    ) {
        if (pollState == AnswerStatus.POLL_RECEIVED.value && isAnswerReceived) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * The option is colored green if it is in the correct list, red if it is in the wrong list,
     * otherwise grey. With a null or empty correct list, only the text changes and the color stays
     * as it was.
     */
    @BindingAdapter(value = ["correctPollAnswer", "wrongAnswers", "percentage", "option"])
    @JvmStatic
    fun setPollOptionTextAndColor(
        textView: TextView,
        correctPollAnswer: List<String>?,
        wrongAnswers: List<String>?,
        percentage: Int?,
        option: String
    ) {
        if (correctPollAnswer != null && correctPollAnswer.isNotEmpty()) {
            if (correctPollAnswer.contains(option)) {
                textView.setTextColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.poll_text_green
                    )
                )
            } else if (wrongAnswers!!.contains(option)) {
                textView.setTextColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.poll_text_red
                    )
                )
            } else {
                textView.setTextColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.poll_text_grey
                    )
                )
            }
        }
        // Set on every call, whatever the color branch. A percentage of 40 shows as "40%".
        textView.text = "$percentage%"
    }

    @BindingAdapter("answerPercentage")
    @JvmStatic
    fun setPollProgress(linearProgressIndicator: LinearProgressIndicator, progress: Double) {
        // toInt truncates toward zero, so 66.7 becomes 66.
        linearProgressIndicator.progress = progress.toInt()
    }

    @BindingAdapter(value = ["isSelected"])
    @JvmStatic
    fun setPollOptionStyle(textView: TextView, isSelected: Boolean) {
        // Selected options get the grey rounded background with black text, and unselected options
        // get the unselected background with white text.
        if (isSelected) {
            textView.background = AppCompatResources.getDrawable(
                textView.context,
                R.drawable.bg_rounded_corner_grey
            )
            textView.setTextColor(ContextCompat.getColor(textView.context, R.color.black))
        } else {
            textView.background = AppCompatResources.getDrawable(
                textView.context,
                R.drawable.bg_unselected_poll_option
            )
            textView.setTextColor(ContextCompat.getColor(textView.context, R.color.white))
        }
    }

    /**
     * Uses the same choice and order as setPollOptionTextColor and setPollIndicatorColors, so the
     * background, text and bar of one option agree. A null answer matches neither list and gets
     * the unselected background.
     */
    @BindingAdapter(value = ["correctPollAnswer", "wrongAnswers", "answer"])
    @JvmStatic
    fun setPollOptionBackground(
        constraintLayout: ConstraintLayout,
        correctPollAnswer: List<String>?,
        wrongAnswers: List<String>?,
        answer: String?
    ) {
        if (correctPollAnswer != null && correctPollAnswer.isNotEmpty()) {
            if (correctPollAnswer.contains(answer)) {
                constraintLayout.background = ContextCompat.getDrawable(
                    constraintLayout.context,
                    R.drawable.bg_green_poll_option
                )
            } else if (wrongAnswers!!.contains(answer)) {
                constraintLayout.background = ContextCompat.getDrawable(
                    constraintLayout.context,
                    R.drawable.bg_red_poll_option
                )
            } else {
                constraintLayout.background = ContextCompat.getDrawable(
                    constraintLayout.context,
                    R.drawable.bg_unselected_poll_option
                )
            }
        }
    }

    /**
     * Text-color counterpart of setPollOptionBackground, with the same inputs and branch order. An
     * empty or null correct list leaves the color unchanged.
     */
    @BindingAdapter(value = ["correctPollAnswer", "wrongAnswers", "answer"])
    @JvmStatic
    fun setPollOptionTextColor(
        textView: TextView,
        correctPollAnswer: List<String>?,
        wrongAnswers: List<String>?,
        answer: String?
    ) {
        if (correctPollAnswer != null && correctPollAnswer.isNotEmpty()) {
            if (correctPollAnswer.contains(answer)) {
                textView.setTextColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.poll_text_green
                    )
                )
            } else if (wrongAnswers!!.contains(answer)) {
                textView.setTextColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.poll_text_red
                    )
                )
            } else {
                textView.setTextColor(
                    ContextCompat.getColor(
                        textView.context,
                        R.color.poll_text_grey
                    )
                )
            }
        }
    }

    /**
     * Any nonzero value becomes a numbered label, so 3 gives "Poll 3". Zero falls back to the
     * R.string.polls resource.
     */
    @BindingAdapter(value = ["isPollVisited"])
    @JvmStatic
    fun setPollNumberText(textView: TextView, isPollVisited: Int) {
        if (isPollVisited != 0) {
            textView.text = "Poll $isPollVisited"
        } else {
            textView.text = textView.resources.getString(R.string.polls)
        }
    }

    /**
     * An empty string and NO_POLL hide the view, and the three result states set a message and
     * show it. Any other value, such as POLL_RECEIVED, matches no branch and leaves text and
     * visibility as they were.
     */
    @BindingAdapter(value = ["pollState"])
    @JvmStatic
    fun setPollStatusText(textView: TextView, pollState: String) {
        if (pollState.isEmpty()) {
            textView.visibility = View.GONE
        } else if (pollState == AnswerStatus.NO_POLL.value) {
            textView.visibility = View.GONE
        } else if (pollState == AnswerStatus.CORRECT.value) {
            textView.text = textView.context.resources.getString(R.string.well_done)
            textView.visibility = View.VISIBLE
        } else if (pollState == AnswerStatus.INCORRECT.value) {
            textView.text = textView.context.resources.getString(R.string.wrong_answer)
            textView.visibility = View.VISIBLE
        } else if (pollState == AnswerStatus.TIME_UP.value) {
            textView.text = textView.context.resources.getString(R.string.time_up)
            textView.visibility = View.VISIBLE
        }
    }

    @BindingAdapter(value = ["pollState"])
    @JvmStatic
    fun setPollStatusIcon(imageView: ImageView, pollState: String?) {
        // A null or empty state hides the view. The result states set a background and show the
        // view again, while NO_POLL only sets a background.
        if (pollState.isNullOrEmpty()) {
            imageView.visibility = View.GONE
        } else if (pollState == AnswerStatus.NO_POLL.value) {
            // Visibility is not touched here, so a view hidden earlier by an empty state stays
            // hidden under NO_POLL.
            imageView.background =
                AppCompatResources.getDrawable(imageView.context, R.drawable.ic_poll_empty)
        } else if (pollState == AnswerStatus.CORRECT.value) {
            imageView.background =
                AppCompatResources.getDrawable(imageView.context, R.drawable.ic_poll_empty)
            imageView.visibility = View.VISIBLE
        } else if (pollState == AnswerStatus.INCORRECT.value) {
            imageView.background =
                AppCompatResources.getDrawable(imageView.context, R.drawable.ic_poll_empty)
            imageView.visibility = View.VISIBLE
        } else if (pollState == AnswerStatus.TIME_UP.value) {
            imageView.background =
                AppCompatResources.getDrawable(imageView.context, R.drawable.ic_poll_empty)
            imageView.visibility = View.VISIBLE
        }
    }

    /**
     * A null or empty state hides the text. NO_POLL shows the not-active message. All three result
     * states format R.string.correct_poll_answer with the joined correct answers, so CORRECT with
     * ["A", "B"] passes "A, B". A null correctAnswer passes "".
     */
    @BindingAdapter(value = ["pollState", "correctAnswer"])
    @JvmStatic
    fun setPollResultText(textView: TextView, pollState: String?, correctAnswer: List<String>?) {
        if (pollState.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            if (pollState == AnswerStatus.NO_POLL.value) {
                textView.text = textView.context.resources.getString(R.string.poll_not_active)
            } else if (pollState == AnswerStatus.CORRECT.value) {
                textView.text =
                    textView.context.resources.getString(
                        R.string.correct_poll_answer,
                        joinAnswers(correctAnswer)
                    )
            } else if (pollState == AnswerStatus.INCORRECT.value) {
                textView.text =
                    textView.context.resources.getString(
                        R.string.correct_poll_answer,
                        joinAnswers(correctAnswer)
                    )
            } else if (pollState == AnswerStatus.TIME_UP.value) {
                textView.text =
                    textView.context.resources.getString(
                        R.string.correct_poll_answer,
                        joinAnswers(correctAnswer)
                    )
            }
            // Runs for every non-empty state, including ones no branch matched, which keep their
            // previous text but are still made visible.
            textView.visibility = View.VISIBLE
        }
    }

    /**
     * Colors the bar green, red or grey by the same rule as the option background. The track is
     * transparent in every branch, so only the filled part shows.
     */
    @BindingAdapter(value = ["correctPollAnswer", "wrongAnswers", "answer"])
    @JvmStatic
    fun setPollIndicatorColors(
        progressIndicator: LinearProgressIndicator,
        correctPollAnswer: List<String>?,
        wrongAnswers: List<String>?,
        answer: String?
    ) {
        if (correctPollAnswer != null && correctPollAnswer.isNotEmpty()) {
            if (correctPollAnswer.contains(answer)) {
                progressIndicator.setIndicatorColor(
                    ContextCompat.getColor(
                        progressIndicator.context,
                        R.color.indicator_green_color
                    )
                )
                progressIndicator.trackColor = ContextCompat.getColor(
                    progressIndicator.context,
                    R.color.transparent
                )
            } else if (wrongAnswers!!.contains(answer)) {
                progressIndicator.setIndicatorColor(
                    ContextCompat.getColor(
                        progressIndicator.context,
                        R.color.indicator_red_color
                    )
                )
                progressIndicator.trackColor = ContextCompat.getColor(
                    progressIndicator.context,
                    R.color.transparent
                )
            } else {
                progressIndicator.setIndicatorColor(
                    ContextCompat.getColor(
                        progressIndicator.context,
                        R.color.indicator_grey_color
                    )
                )
                progressIndicator.trackColor = ContextCompat.getColor(
                    progressIndicator.context,
                    R.color.transparent
                )
            }
        }
    }

    /**
     * The attribute "pollQuestion" binds to questionType. A binary-choice question hides the
     * label, while single- and multiple-correct questions show it with the matching string.
     */
    @BindingAdapter(value = ["pollQuestion"])
    @JvmStatic
    fun setQuestionTypeText(textView: TextView, questionType: String?) {
        // A null, empty or unrecognized type changes nothing, so the view keeps its earlier
        // visibility and text.
        if (!questionType.isNullOrEmpty()) {
            if (questionType == QuestionType.BINARY_CHOICE.value) {
                textView.visibility = View.GONE
            } else if (questionType == QuestionType.SINGLE_CORRECT.value) {
                textView.visibility = View.VISIBLE
                textView.text = textView.context.resources.getString(R.string.single_correct_answers)
            } else if (questionType == QuestionType.MULTIPLE_CORRECT.value) {
                textView.visibility = View.VISIBLE
                textView.text = textView.context.resources.getString(R.string.multiple_correct_answers)
            }
        }
    }
}
