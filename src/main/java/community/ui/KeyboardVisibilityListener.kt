/*
 * Works out whether the soft keyboard is shown on each global layout pass by comparing the root
 * view's height with the window's visible frame, and acts only when that result flips. When the
 * keyboard becomes visible, the message list jumps to its first position after 100 ms, unless the
 * emoji sheet or reply mode is active.
 */
package community.ui

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import base.tag

class KeyboardVisibilityListener(
    private val view: View,
    private val fragment: MessageFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    private val offset = 100

    private val estimatedKeyboardHeight = offset + 48

    private var keyboardVisible = false

    private val visibleFrame = Rect()

    override fun onGlobalLayout() {
        view.resources.displayMetrics.let { m ->
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, estimatedKeyboardHeight.toFloat(), m)
        }.also { dp ->
            view.getWindowVisibleDisplayFrame(visibleFrame)
            val keyboardHeight = view.rootView.height - (visibleFrame.bottom - visibleFrame.top)
            // Example: a root height of 2000 px and a visible frame from 0 to 1200 give 800 px,
            // which counts as visible when 148 dp converts to at most 800 px.
            val isVisible = keyboardHeight >= dp
            if (isVisible == keyboardVisible) {
                if (keyboardVisible) {
                    Log.i("Keyboard state", "Ignoring global layout change...")
                }
                return
            }
            keyboardVisible = isVisible
            if (isVisible) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!fragment.isEmojiSheetOpen && !fragment.isReplyMode) {
                    fragment.binding.rvMessages.scrollToPosition(0)
                    }
                    // This runs on every keyboard opening, even when the scroll is skipped, so the
                    // emoji flag covers only one opening.
                    fragment.isEmojiSheetOpen = false
                }, 100)
            }
            Log.d(tag(), "onGlobalLayout: $keyboardVisible")
        }
    }
}
