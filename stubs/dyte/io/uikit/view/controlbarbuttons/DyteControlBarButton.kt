// Stand-in for the Dyte UI kit: a button of the meeting's control bar.
package dyte.io.uikit.view.controlbarbuttons

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/** A labelled button; the label is the view's content description (or "Button"). */
open class DyteControlBarButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    protected val label = TextView(context).apply {
        text = contentDescription ?: "Button"
        gravity = Gravity.CENTER
    }

    init {
        isClickable = true
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
