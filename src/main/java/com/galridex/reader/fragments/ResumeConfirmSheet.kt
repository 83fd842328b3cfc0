/*
 * Presents a bottom sheet with a title and two localized buttons whose clicks run callbacks
 * supplied by the caller. The title comes from the arguments bundle set by newInstance. The
 * callbacks live only in fields, set through setOnPrimaryAction and setOnSecondaryAction.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import databinding.ResumeDialogBinding
import resources.StringRes

class ResumeConfirmSheet : BottomSheetDialogFragment() {

    private var binding: ResumeDialogBinding? = null
    /**
     * Both stay null until set. A null callback makes its button do nothing, and neither click
     * dismisses the sheet itself.
     */
    private var onPrimaryAction: (() -> Unit)? = null
    private var onSecondaryAction: (() -> Unit)? = null

    companion object {
        fun newInstance(title: String): ResumeConfirmSheet {
            return ResumeConfirmSheet().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                }
            }
        }
    }

    private fun onPrimaryClick(@Suppress("UNUSED_PARAMETER") view: View) {
        onPrimaryAction?.invoke()
    }

    private fun onSecondaryClick(@Suppress("UNUSED_PARAMETER") view: View) {
        onSecondaryAction?.invoke()
    }

    fun setOnPrimaryAction(callback: () -> Unit) {
        onPrimaryAction = callback
    }

    fun setOnSecondaryAction(callback: () -> Unit) {
        onSecondaryAction = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is inflated from the fragment's own layoutInflater without a parent, so the
        // container passed in is not used.
        binding = ResumeDialogBinding.inflate(layoutInflater)
        super.onCreateView(inflater, container, savedInstanceState)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val app = ApplicationLevel.getInstance()

        // The labels come from ApplicationLevel's localized strings, each looked up with both the
        // resource id and its key name.
        binding?.primaryButton?.text = app.getLocalizedString(StringRes.tag_resume, "tag_resume")
        binding?.secondaryButton?.text = app.getLocalizedString(StringRes.tag_yes, "tag_yes")

        binding?.apply {
            // With no title argument, the title view keeps its layout default.
            val data = arguments?.getString("title")
            data?.let {
                titleText.text = it
            }

            primaryButton.setOnClickListener(::onPrimaryClick)
            secondaryButton.setOnClickListener(::onSecondaryClick)
        }
    }
}
