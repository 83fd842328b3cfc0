/*
 * Converts dp to pixels using the system density, and reads a context's orientation constant.
 */
package com.galridex.reader.utility

import android.content.Context
import android.content.res.Resources

object DisplayUtils {
    fun dpToPx(dp: Int): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }

    fun Context.getOrientation(): Int {
        return resources.configuration.orientation
    }
}
