package com.galridex.reader.fragments

import androidx.compose.runtime.Composable
import app.chat.Watermark

class PhoneHeaderContent(private val videoPlayer: VideoPlayerFragment) {

    @Composable
    fun renderPhoneHeader() {
        // The phone number is appended only when it is longer than four characters.
        val name = if (videoPlayer.getSessionUtility().getUserJsonString("phone").length > 4) {
            buildString {
                append(videoPlayer.getSessionUtility().getEmailWithoutOrgPrefix())
                append("  ")
                append(videoPlayer.getSessionUtility().getUserJsonString("phone"))
            }
        } else {
            videoPlayer.getSessionUtility().getEmailWithoutOrgPrefix()
        }

        // Throws NullPointerException if getEmailWithoutOrgPrefix returns null on the label-only path.
        Watermark(name!!)
    }
}
