/*
 * An ExoPlayer StyledPlayerView with GraphyStyledPlayerControlView added along its top. The screen
 * calls setPlayerEventsListener first to store the listener, set the title and wire the bar's
 * buttons, because controller visibility changes and configuration changes reach the screen only
 * through that stored listener. The bar's hide and show methods work alongside ExoPlayer's own
 * controller. restartVisible remembers hideRestart, so showPlayerControls does not bring restart
 * back.
 */
package com.galridex.reader.customviews

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView

/**
 * ExoPlayer's styled player view with the video screen's control bar (GraphyStyledPlayerControlView)
 * on top: the item's title, next and previous with their labels, rotate and settings.
 */
class GraphyStyledPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StyledPlayerView(context, attrs) {

    val controls = GraphyStyledPlayerControlView(context)
    /**
     * Stays null until setPlayerEventsListener runs, and events that come earlier go nowhere.
     */
    private var listener: GraphyStyledPlayerControlView.EventListener? = null
    /**
     * Once false, showPlayerControls keeps restart hidden.
     */
    private var restartVisible = true

    /** Whether the player fills the screen's width in portrait (false in landscape). */
    var isFullScreen = false
        private set

    init {
        addView(controls, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // Restart seeks the player to the start and plays. With no player set, nothing happens.
        controls.restartButton.setOnClickListener {
            player?.seekTo(0)
            player?.play()
        }
        // Forwards ExoPlayer's controller showing and hiding to the listener.
        setControllerVisibilityListener(ControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) listener?.onControllerShown() else listener?.onControllerHidden()
        })
    }

    fun setPlayerEventsListener(
        listener: GraphyStyledPlayerControlView.EventListener,
        isFullScreen: Boolean,
        isOfflineItem: Boolean,
        isLinkItem: Boolean,
        title: String?,
        isAudio: Boolean,
        hasCaptions: Boolean,
        hasQualityOptions: Boolean,
        isHls: Boolean
    ) {
        this.listener = listener
        this.isFullScreen = isFullScreen
        // A null title shows as empty text.
        controls.titleView.text = title.orEmpty()
        // The caption and quality flags reach the settings button, and this call replaces any
        // earlier click listeners.
        controls.setEventListener(listener, hasCaptions, hasQualityOptions)
    }

    fun setFullScreen(fullScreen: Boolean) {
        // Only records the flag, since the view's size is not changed here.
        isFullScreen = fullScreen
    }

    fun setNextPrevButtonLabel(nextLabel: String?, prevLabel: String?) {
        controls.nextButton.text = nextLabel
        controls.prevButton.text = prevLabel
    }

    fun setCaptionsEnabled(enabled: Boolean) {
        // Shows or hides ExoPlayer's subtitle view, and does nothing when it has none.
        subtitleView?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Disabling dims to 40% through setButtonEnabled. showNextButton and showPrevButton change
     * only visibility, not the enabled state.
     */
    fun disableNext() = controls.setButtonEnabled(controls.nextButton, false)

    fun disablePrev() = controls.setButtonEnabled(controls.prevButton, false)

    fun showNextButton() {
        controls.nextButton.visibility = View.VISIBLE
    }

    fun showPrevButton() {
        controls.prevButton.visibility = View.VISIBLE
    }

    fun hideRestart() {
        // Clearing the flag also keeps later showPlayerControls calls from showing restart.
        restartVisible = false
        controls.restartButton.visibility = View.GONE
    }

    /** Hides both the bar and ExoPlayer's controller, and keeps the controller from showing on a touch. */
    fun hideControls() {
        // With useController false, ExoPlayer no longer shows its controller on a touch. Only
        // showPlayerControls sets it back.
        useController = false
        hidePlayerControls()
    }

    /**
     * Leaves useController as it is, so a touch can still bring ExoPlayer's controller back, but
     * the bar stays hidden until showPlayerControls.
     */
    fun hidePlayerControls() {
        controls.visibility = View.GONE
        hideController()
    }

    fun showPlayerControls() {
        useController = true
        controls.visibility = View.VISIBLE
        // Restart shows again only if hideRestart was never called.
        controls.restartButton.visibility = if (restartVisible) View.VISIBLE else View.GONE
        showController()
    }

    /** In portrait the rotate button turns the screen to landscape, in landscape back to portrait. */
    fun setControllerViewForPortrait() {
        // The description names the orientation the button switches to, while its visible text
        // stays "Rotate".
        controls.rotateButton.contentDescription = "Landscape"
    }

    fun setControllerViewForLandscape() {
        controls.rotateButton.contentDescription = "Portrait"
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Every configuration change is reported as onOrientationChanged, not only a rotation.
        super.onConfigurationChanged(newConfig)
        listener?.onOrientationChanged()
    }
}
