/*
 * The host passes a listener through setListener before it shows the dialog; the arguments supply
 * the list and the current label. Tapping a row passes that entry to the listener and then closes
 * the dialog.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.reader.entities.FiltersEntity

/**
 * The qualities a video offers (argument QUALITY_URLS), with the one in use (QUALITY, its label)
 * checked; picking one tells the listener.
 */
class VideoQualityDialogFragment : DialogFragment() {

    interface Listener {
        fun onQualitySelected(item: FiltersEntity)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val qualities = requireArguments().getSerializable("QUALITY_URLS") as? ArrayList<FiltersEntity> ?: arrayListOf()
        val current = requireArguments().getString("QUALITY")
        // The match ignores case, so "720P" checks "720p"; if no label matches, or QUALITY is
        // missing, the index is -1 and no row is checked.
        val checked = qualities.indexOfFirst { it.label.equals(current, true) }
        return AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(qualities.map { it.label }.toTypedArray(), checked) { _, which ->
                listener?.onQualitySelected(qualities[which])
                dismiss()
            }
            .create()
    }
}
