/*
 * Shows long snackbars, guarded against a closing activity.
 */
package snackbar

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

object SnackbarUtils {

    /** Shows [message] in a long snackbar anchored at [view]; nothing when the activity is finishing. */
    fun showSnackbar(activity: Activity, view: View, message: String?) {
        // A null or empty message also shows nothing, and the check smart-casts it to non-null for
        // make.
        if (activity.isFinishing || message.isNullOrEmpty()) return
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }
}
