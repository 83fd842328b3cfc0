// Stand-in for the Dyte UI kit: shows the meeting's notices over its container.
package notices

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

object ContainerMessageHelper {
    @JvmStatic
    fun show(activity: Activity, container: View, message: String) {
        Snackbar.make(container, message, Snackbar.LENGTH_SHORT).show()
    }
}
