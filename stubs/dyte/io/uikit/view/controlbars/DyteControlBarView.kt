// Stand-in for the Dyte UI kit: the meeting's control bar, a row of buttons.
package dyte.io.uikit.view.controlbars

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import uikitsetup.DesignTokens

class DyteControlBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
    }

    fun applyDesignTokens(tokens: DesignTokens) {
        setBackgroundColor(tokens.background)
    }
}
