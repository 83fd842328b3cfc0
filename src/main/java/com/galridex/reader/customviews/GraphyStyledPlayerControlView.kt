/*
 * A horizontal bar whose views are built in init in a fixed left-to-right order, with the title
 * taking the spare width. setEventListener wires the back, previous, next, rotate and settings
 * buttons to the listener. The restart button is wired by GraphyStyledPlayerView instead.
 * setButtonEnabled both disables a button and dims it.
 */
package com.galridex.reader.customviews

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The bar of the video screen's own controls over ExoPlayer's: back, the item's title, previous,
 * restart, next, rotate and settings. Its buttons report to the [EventListener].
 */
class GraphyStyledPlayerControlView(context: Context) : LinearLayout(context) {

    /** What the player's controls ask of the screen that plays the video. */
    interface EventListener {
        fun onBackClick()
        /**
         * The three flags say which options the settings menu should offer.
         */
        fun onSettingsClick(showCaptionOption: Boolean, showQualityOption: Boolean, showSpeedOption: Boolean)
        fun onRotateClick()
        fun onOrientationChanged()
        fun onPrevClick()
        fun onNextItem()
        fun onCaptionsClick()
        fun onSpeedClick()
        fun showQualityDialog()
        fun onControllerShown()
        fun onControllerHidden()
    }

    /**
     * The views are public so the player view can set their text, visibility and listeners.
     */
    val backButton = Button(context).apply { text = "Back" }
    val titleView = TextView(context).apply { setTextColor(0xFFFFFFFF.toInt()) }
    /**
     * Previous and next start without text, and get their labels from the player view's
     * setNextPrevButtonLabel.
     */
    val prevButton = Button(context)
    val restartButton = Button(context).apply { text = "Restart" }
    val nextButton = Button(context)
    val rotateButton = Button(context).apply { text = "Rotate" }
    val settingsButton = Button(context).apply { text = "Settings" }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // This list's order is the bar's left-to-right order. Every view gets wrap-content size,
        // and then the title's weight of 1 makes it take the width left over.
        for (view in listOf(backButton, titleView, prevButton, restartButton, nextButton, rotateButton, settingsButton)) {
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        (titleView.layoutParams as LayoutParams).weight = 1f
    }

    /**
     * The caption and quality flags are captured for the settings click, and speed is always
     * offered. Calling this again replaces all five click listeners. The other listener methods
     * are not called from this bar.
     */
    fun setEventListener(listener: EventListener, showCaptionOption: Boolean, showQualityOption: Boolean) {
        backButton.setOnClickListener { listener.onBackClick() }
        prevButton.setOnClickListener { listener.onPrevClick() }
        nextButton.setOnClickListener { listener.onNextItem() }
        rotateButton.setOnClickListener { listener.onRotateClick() }
        settingsButton.setOnClickListener { listener.onSettingsClick(showCaptionOption, showQualityOption, true) }
    }

    /**
     * A disabled button is shown at 40% opacity, and enabling it restores full opacity.
     */
    fun setButtonEnabled(button: View, enabled: Boolean) {
        button.isEnabled = enabled
        button.alpha = if (enabled) 1f else 0.4f
    }
}
