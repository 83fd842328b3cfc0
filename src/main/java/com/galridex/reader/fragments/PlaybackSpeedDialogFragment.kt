/*
 * Shows a single-choice dialog of six fixed playback speeds, with the current speed checked. Call
 * setSpeed and setListener before the dialog is built, because onCreateDialog reads both fields.
 * Picking an item passes that speed to the listener, if one is set, and closes the dialog.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** The playback speeds, the current one checked; picking one tells the listener. */
class PlaybackSpeedDialogFragment : DialogFragment() {

    interface Listener {
        fun onSpeedSelected(speed: Float)
    }

    /**
     * The labels are made from these values, so 0.75f shows as "0.75x" and 1f as "1.0x".
     */
    private val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    private var listener: Listener? = null
    private var speed = 1f

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    /**
     * The checked row is the index of speed in speeds, found by exact float equality. A speed not
     * in the list, such as 1.1f, gives -1, and then no row is checked.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(speeds.map { "${it}x" }.toTypedArray(), speeds.toList().indexOf(speed)) { _, which ->
                listener?.onSpeedSelected(speeds[which])
                dismiss()
            }
            .create()
    }
}
