/*
 * Lets the user pick a reason and report a post, a comment or a member. onCreate inflates the
 * layout and reads three intent flags. For the first flag that is true, in the order post,
 * comment, user, it sets the title, description and button text and binds the submit button to the
 * matching handler. Each handler requires a selected reason from the ReasonAdapter, reads the
 * target id from the intent and passes the id, a context id and the reason to a report task run on
 * the thread pool. setSubmitEnabled is the public hook for toggling the submit button.
 */
package com.galridex.reader.activity

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import adapters.ReasonAdapter
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.utility.ReportCommentTask
import com.galridex.reader.utility.ReportFeedAbuseTask
import com.galridex.reader.utility.ReportUserTask
import databinding.AppPreferences
import resources.ColorRes
import resources.ResourceArrays
import resources.StringRes

class ReportBlockActivity : BaseActivity() {
    /**
     * Read once from the intent in onCreate; if none is true, the submit button gets no click
     * listener and keeps its layout text.
     */
    private var isReportPost = false
    private var isReportComment = false
    private var isReportUser = false
    /**
     * Assigned in onCreate; calling setSubmitEnabled before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: AppPreferences
    /**
     * Created at the end of onCreate; the submit handlers read its selectedReason only when
     * clicked, and by then it exists.
     */
    private var reasonAdapter: ReasonAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AppPreferences.inflate(layoutInflater)
        setContentView(binding.root)

        // Get intent extras
        isReportPost = getIntent().getBooleanExtra("IS_REPORT_POST", false)
        isReportComment = getIntent().getBooleanExtra("IS_REPORT_COMMENT", false)
        isReportUser = getIntent().getBooleanExtra("IS_REPORT_USER", false)

        // Setup back button
        binding.backButton.setOnClickListener(View.OnClickListener { v: View? -> onBackClick(v!!) })


        // Set appropriate texts based on report type
        if (isReportPost) {
            // Each localized lookup passes the resource and its key name, for example
            // StringRes.report_post with "report_post".
            binding.titleText.setText(
                getApplicationLevel().getLocalizedString(
                    StringRes.report_post,
                    "report_post"
                )
            )
            binding.descriptionText.setText(
                getApplicationLevel()
                    .getLocalizedString(StringRes.report_post_description, "report_post_description")
            )
            binding.submitButton.setText(
                getApplicationLevel().getLocalizedString(
                    StringRes.report_post,
                    "report_post"
                )
            )

            // Setup submit post report listener
            binding.submitButton.setOnClickListener(View.OnClickListener { v: View? ->
                onSubmitPostReport(
                    v!!
                )
            })
        } else if (isReportComment) {
            // Title and description here come from getString, while the button label goes through
            // getLocalizedString as in the other branches.
            binding.titleText.setText(getString(StringRes.report_comment))
            binding.descriptionText.setText(getString(StringRes.report_comment_description))
            binding.submitButton.setText(
                getApplicationLevel().getLocalizedString(
                    StringRes.report_comment,
                    "report_comment"
                )
            )

            // Setup submit comment report listener
            binding.submitButton.setOnClickListener(View.OnClickListener { v: View? ->
                onSubmitCommentReport(
                    v!!
                )
            })
        } else if (isReportUser) {
            binding.titleText.setText(
                getApplicationLevel().getLocalizedString(
                    StringRes.report_an_issue,
                    "report_an_issue"
                )
            )
            binding.descriptionText.setText(
                getApplicationLevel().getLocalizedString(
                    StringRes.report_member_reason,
                    "report_member_reason"
                )
            )
            binding.submitButton.setText(
                getApplicationLevel().getLocalizedString(
                    StringRes.report_member,
                    "report_member"
                )
            )

            // Setup submit user report listener
            binding.submitButton.setOnClickListener(View.OnClickListener { v: View? ->
                onSubmitUserReport(
                    v!!
                )
            })
        }

        // Setup reason list
        reasonAdapter = ReasonAdapter(this, getResources().getStringArray(ResourceArrays.report_reasons))
        binding.reasonList.setAdapter(reasonAdapter)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onSubmitPostReport(view: View) {
        // Handle report submission
        if (!reasonAdapter?.selectedReason.isNullOrEmpty()) {
            val feedId = getIntent().getStringExtra("FEED_ID")
            // A missing or empty FEED_ID skips the report without any message; the toast appears
            // only when no reason is chosen.
            if (feedId != null && !feedId.isEmpty()) {
                val courseId = getIntent().getStringExtra("COURSE_ID")
                reportPost(
                    feedId,
                    courseId,
                    reasonAdapter?.selectedReason!!
                )
            }
        } else {
            Toast.makeText(this, getString(StringRes.please_select_reason), Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun onSubmitCommentReport(view: View) {
        // Handle comment report submission
        if (!reasonAdapter?.selectedReason.isNullOrEmpty()) {
            val commentId = getIntent().getStringExtra("COMMENT_ID")
            // Only COMMENT_ID is required; FEED_ID is passed on even when it is null.
            if (commentId != null && !commentId.isEmpty()) {
                val feedId = getIntent().getStringExtra("FEED_ID")
                reportComment(
                    feedId,
                    commentId, reasonAdapter?.selectedReason!!
                )
            }
        } else {
            Toast.makeText(this, getString(StringRes.please_select_reason), Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun onSubmitUserReport(view: View) {
        // Handle user report submission
        if (!reasonAdapter?.selectedReason.isNullOrEmpty()) {
            // This extra uses the key "userID", unlike the upper-case keys used for the other
            // extras.
            val userId = getIntent().getStringExtra("userID")
            if (userId != null && !userId.isEmpty()) {
                val courseId = getIntent().getStringExtra("COURSE_ID")
                reportUser(
                    userId,
                    courseId,
                    reasonAdapter!!.selectedReason!!
                )
            }
        } else {
            // Unlike the post and comment handlers, this toast takes its text from
            // getLocalizedString.
            Toast.makeText(
                this,
                getApplicationLevel().getLocalizedString(
                    StringRes.please_select_reason,
                    "please_select_reason"
                ),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The task receives the comment id before the feed id, the reverse of this method's parameter
     * order; for example, reportComment("f1", "c9", r) runs the task with c9, f1, r.
     */
    private fun reportComment(feedId: String?, activityId: String?, reason: String) {
        ReportCommentTask(this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            activityId,
            feedId,
            reason
        )
    }

    /**
     * Called with the feed id as activityId. The activity stays open after the task is started.
     */
    private fun reportPost(activityId: String?, courseId: String?, reason: String) {
        ReportFeedAbuseTask(this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            activityId,
            courseId,
            reason
        )
    }

    private fun reportUser(id: String?, courseId: String?, reason: String) {
        ReportUserTask(this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            id,
            courseId,
            reason
        )
    }

    /**
     * This call sets the enabled state and the tint together so they stay in step: colorPrimary
     * when enabled, colorDisabled when disabled.
     */
    fun setSubmitEnabled(enabled: Boolean) {
        binding.submitButton.setEnabled(enabled)
        if (enabled) {
            // Primary tint when enabled
            binding.submitButton.setBackgroundTintList(
                ContextCompat.getColorStateList(
                    this,
                    ColorRes.colorPrimary
                )
            )
        } else {
            // Disabled tint otherwise
            binding.submitButton.setBackgroundTintList(
                ContextCompat.getColorStateList(
                    this,
                    ColorRes.colorDisabled
                )
            )
        }
    }
}
