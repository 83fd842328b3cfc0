/*
 * Declares only the listener callbacks for moving forward or back; the dialog itself adds no
 * behaviour.
 */
package com.galridex.reader.fragments

import androidx.fragment.app.DialogFragment

/** The end of a course item: its listener moves on to the next item or back to the previous one. */
class ItemCompletionDialogFragment : DialogFragment() {

    interface Listener {
        fun next()

        fun previous()
    }
}
