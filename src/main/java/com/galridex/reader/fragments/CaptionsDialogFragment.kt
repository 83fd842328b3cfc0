/*
 * Builds a single-choice alert dialog from the caption list in its arguments. The first tap both
 * reports the choice and closes the dialog, so there is no confirm button.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.reader.entities.FiltersEntity

/**
 * The captions a video offers (argument CAPTIONS, the first turning captions off), with the one
 * in use (CAPTION, its label) checked; picking one tells the listener, enabled unless it is the
 * "off" choice (an empty file key).
 */
class CaptionsDialogFragment : DialogFragment() {

    interface Listener {
        fun onCaptionSelected(caption: FiltersEntity, enabled: Boolean)
    }

    /**
     * Held only in a field, not in the arguments, so it must be set again after the dialog is
     * recreated; until then a pick just dismisses the dialog.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val captions = requireArguments().getSerializable("CAPTIONS") as? ArrayList<FiltersEntity> ?: arrayListOf()
        val current = requireArguments().getString("CAPTION")
        // The label match ignores case; with no match, or no CAPTION argument, this is -1 and no
        // item starts checked.
        val checked = captions.indexOfFirst { it.label.equals(current, true) }
        return AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(captions.map { it.label }.toTypedArray(), checked) { _, which ->
                val caption = captions[which]
                // The listener gets the caption object itself, so its label and key are both
                // available to it.
                listener?.onCaptionSelected(caption, caption.languageKey.isNotEmpty())
                dismiss()
            }
            .create()
    }
}
