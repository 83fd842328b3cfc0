/*
 * A bottom sheet listing the report reasons from a string array, with a report button that starts
 * disabled. The ReportReasonAdapter is given this fragment, and setReportEnabled is the public
 * switch for the button. The button sends the member's id and the ticked reasons, joined with
 * commas, to ReportUserTask on the thread pool, then closes the sheet at once without waiting for
 * the result.
 */
package com.community.fragments

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.community.adapters.ReportReasonAdapter
import com.galridex.reader.community.Reasons
import com.galridex.reader.utility.ReportUserTask
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.ResourceArrays
import resources.StringRes

/**
 * Reports a community member (argument USER_ID) for the reasons ticked in the list; the report
 * button stays off until one is ticked.
 */
class ReportBlockBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView. Calling setReportEnabled before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var reportButton: Button
    private var reasonAdapter: ReportReasonAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Each reason uses the same string for both of the two values passed to Reasons.
        val reasons = resources.getStringArray(ResourceArrays.report_reasons).map { Reasons(it, it) }
        reasonAdapter = ReportReasonAdapter(this, reasons)
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = reasonAdapter
        }
        reportButton = Button(context).apply {
            text = getString(StringRes.report_member)
            setOnClickListener { report() }
        }
        // Disabled from the start; only setReportEnabled(true) turns it on.
        setReportEnabled(false)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = getString(StringRes.report_member_reason) })
            addView(list)
            addView(reportButton)
        }
    }

    fun setReportEnabled(enabled: Boolean) {
        reportButton.isEnabled = enabled
    }

    private fun report() {
        // The task is run on THREAD_POOL_EXECUTOR, so it runs in parallel with other tasks rather
        // than queued behind them. Its three parameters are the user id (null if absent), null,
        // and the ticked reasons; for example, Spam and Abuse give "Spam, Abuse".
        ReportUserTask(requireActivity()).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            arguments?.getString("USER_ID"),
            null,
            reasonAdapter!!.selectedReasons.joinToString(", ")
        )
        // Dismissed right away. The task holds the activity, not this fragment, so it can outlive
        // the sheet.
        dismiss()
    }

    companion object {
        /**
         * userId may be null, and report then passes null on as the first task parameter.
         */
        fun newInstance(userId: String?) = ReportBlockBottomSheetFragment().apply { arguments = bundleOf("USER_ID" to userId) }
    }
}
