/*
 * Draws the white "Go Live" label for a row-based button, taking its text style from the supplied
 * VideoPlayerFragment.
 */
package com.galridex.reader.fragments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class GoLiveButtonContent(
    private val videoPlayer: VideoPlayerFragment
) {
    @Composable
    fun renderGoLiveButton(scope: RowScope) {
        Text(
            text = "Go Live",
            color = Color.White,
            style = videoPlayer.textStyle
        )
    }
}
