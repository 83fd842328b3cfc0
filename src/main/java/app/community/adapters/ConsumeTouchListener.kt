package app.community.adapters

import android.view.MotionEvent
import android.view.View

// Consumes every touch so the seek bar cannot be dragged by the user
class ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true marks every event as handled, so the seek bar never reacts to touch.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
