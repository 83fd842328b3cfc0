/*
 * Shows or hides a view instantly; collapsing uses GONE, which also frees its layout space.
 */
package utils

import android.view.View

/** Opens and closes a side panel. */
object ExpandCollapseUtils {

    fun expand(view: View) {
        view.visibility = View.VISIBLE
    }

    fun collapse(view: View) {
        view.visibility = View.GONE
    }
}
