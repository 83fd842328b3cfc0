/*
 * Shows a two-button confirmation dialog. Confirm asks the activity-scoped WebinarPollViewModel to
 * refresh and then closes the dialog; cancel only closes it. The view model is fetched in
 * onCreate, the layout is inflated in onCreateView, and click listeners are attached in
 * onViewCreated, once the binding exists.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import databinding.ConfirmDialogBinding
import app.chat2.WebinarPollViewModel

class ConfirmDialogFragment : DialogFragment() {

    private lateinit var binding: ConfirmDialogBinding
    private lateinit var viewModel: WebinarPollViewModel

    private fun onCancel() {
        dismiss()
    }

    /**
     * The refresh is requested before dismissing, so the request reaches the shared view model
     * even though this fragment is torn down right after.
     */
    private fun onConfirm() {
        viewModel.triggerRefresh()
        dismiss()
    }

    private fun bindClickListeners() {
        binding.confirmButton.setOnClickListener(::onConfirmClick)
        binding.cancelButton.setOnClickListener(::onCancelClick)
    }

    private fun onConfirmClick(@Suppress("UNUSED_PARAMETER") ignored: View) {
        onConfirm()
    }

    private fun onCancelClick(@Suppress("UNUSED_PARAMETER") ignored: View) {
        onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the host activity, so this dialog and any other screen of
        // that activity that uses WebinarPollViewModel share one instance.
        viewModel = ViewModelProvider(requireActivity()).get(WebinarPollViewModel::class.java)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = ConfirmDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }
}
