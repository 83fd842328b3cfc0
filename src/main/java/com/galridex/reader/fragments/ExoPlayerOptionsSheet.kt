/*
 * Builds a bottom sheet of player options that opens fully expanded and offers up to three
 * buttons. Each button calls an option menu on the hosting ExoPlayerActivity and then dismisses
 * the sheet. newInstance stores the visibility flags in the arguments bundle, onCreate reads them
 * back into fields, and onCreateView inflates the layout and applies them through setupViews. The
 * quality button does not follow those flags; it follows the activity's hasQualityOptions.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.utility.IntentKeys.instance as ExtraKeyNames
import databinding.ExoOptionsBinding
import resources.StyleResources

class ExoPlayerOptionsSheet : BottomSheetDialogFragment() {

    /**
     * These default to visible and are overwritten in onCreate only when arguments exist.
     */
    private var showPrimaryAction: Boolean = true
    private var showSecondaryAction: Boolean = true
    private var showTertiaryAction: Boolean = true

    lateinit var binding: ExoOptionsBinding

    // Opens the sheet fully expanded, with no collapsed peek height.
    private fun expandBottomSheet() {
        // The casts assume the dialog is a BottomSheetDialog and that its container with the
        // material design_bottom_sheet id is present. A zero peek height leaves no partly visible
        // collapsed state.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val frameLayout = bottomSheetDialog
            .findViewById<FrameLayout>(R.id.design_bottom_sheet) as FrameLayout
        val behavior = BottomSheetBehavior.from(frameLayout)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.peekHeight = 0
    }

    private fun setupViews() {
        // The third (caption) button follows showPrimaryAction and the first (speed) button
        // follows showTertiaryAction, matching how newInstance stored them under the caption and
        // speed keys.
        binding.thirdActionButton.visibility =
            if (showPrimaryAction) View.VISIBLE else View.GONE

        // The sheet must be hosted by ExoPlayerActivity; any other host makes this cast throw
        // ClassCastException.
        val exoActivity = this.activity as ExoPlayerActivity
        binding.secondActionButton.visibility =
            if (exoActivity.hasQualityOptions()) View.VISIBLE else View.GONE

        binding.firstActionButton.visibility =
            if (showTertiaryAction) View.VISIBLE else View.GONE

        binding.firstActionButton.setOnClickListener { onFirstActionClick(exoActivity, it) }
        binding.secondActionButton.setOnClickListener { onSecondActionClick(exoActivity, it) }
        binding.thirdActionButton.setOnClickListener { onThirdActionClick(exoActivity, it) }
    }

    private fun onFirstActionClick(
        exoActivity: ExoPlayerActivity,
        @Suppress("UNUSED_PARAMETER") view: View
    ) {
        exoActivity.showSpeedOptions()
        dismiss()
    }

    private fun onSecondActionClick(
        exoActivity: ExoPlayerActivity,
        @Suppress("UNUSED_PARAMETER") view: View
    ) {
        exoActivity.showQualityOptions()
        dismiss()
    }

    private fun onThirdActionClick(
        exoActivity: ExoPlayerActivity,
        @Suppress("UNUSED_PARAMETER") view: View
    ) {
        exoActivity.showCaptionOptions()
        dismiss()
    }

    companion object {
        fun newInstance(
            showPrimary: Boolean,
            showSecondary: Boolean,
            showTertiary: Boolean = true
        ): ExoPlayerOptionsSheet {
            // The flags go into arguments, so they survive the system recreating the fragment. For
            // example, newInstance(false, true) hides the caption button and leaves speed visible
            // through the default true.
            return ExoPlayerOptionsSheet().apply {
                arguments = Bundle().apply {
                    putBoolean(ExtraKeyNames.showCaptionKey, showPrimary)
                    putBoolean(ExtraKeyNames.showQualityKey, showSecondary)
                    putBoolean(ExtraKeyNames.showSpeedKey, showTertiary)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate, ahead of the dialog being built.
        setStyle(DialogFragment.STYLE_NORMAL, StyleResources.BottomSheetDialog)
        super.onCreate(savedInstanceState)

        arguments?.let {
            showPrimaryAction = it.getBoolean(ExtraKeyNames.showCaptionKey)
            showSecondaryAction = it.getBoolean(ExtraKeyNames.showQualityKey)
            showTertiaryAction = it.getBoolean(ExtraKeyNames.showSpeedKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ExoOptionsBinding.inflate(inflater, container, false)
        setupViews()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener stays attached, so the sheet is forced back to expanded on every global
        // layout pass of this view, not only the first.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            expandBottomSheet()
        }
    }
}
