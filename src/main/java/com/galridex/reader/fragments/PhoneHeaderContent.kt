package com.galridex.reader.fragments

import androidx.compose.runtime.Composable
import app.chat.Watermark

class PhoneHeaderContent(private val videoPlayer: VideoPlayerFragment) {

    @Composable
    fun renderPhoneHeader() {
        // The phone number is appended only when it is longer than four characters.
        val name = if (videoPlayer.getSessionUtility().getUserValue("phone").length > 4) {
            buildString {
                append(videoPlayer.getSessionUtility().getUserLabel())
                append("  ")
                append(videoPlayer.getSessionUtility().getUserValue("phone"))
            }
        } else {
            videoPlayer.getSessionUtility().getUserLabel()
        }

        // Throws NullPointerException if getUserLabel returns null on the label-only path.
        Watermark(name!!)
    }
}
