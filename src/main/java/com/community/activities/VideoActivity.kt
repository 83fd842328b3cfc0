/*
 * Plays the video at RESOURCE_LINK in a VideoView with standard media controls, hides the progress
 * bar once the player is prepared, and logs a video screen event when the activity is destroyed.
 */
package com.community.activities

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import databinding.ActivityVideoBinding
import app.community.media.Analytics2
import app.community.media.ChannelStore
import resources.LayoutRes as LayoutIds

class VideoActivity : AppCompatActivity() {
    lateinit var binding: ActivityVideoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, LayoutIds.activity_video)
        ChannelStore.attach(this)

        binding.videoView.setMediaController(MediaController(this))
        binding.videoView.setVideoURI(Uri.parse(intent.getStringExtra("RESOURCE_LINK")))
        binding.videoView.requestFocus()
        binding.videoView.start()
        // onVideoCompletion is called from the prepared callback, so the progress bar hides as
        // soon as playback can begin.
        binding.videoView.setOnPreparedListener { mp -> onVideoCompletion(mp) }
        binding.backButton.setOnClickListener { view -> onBackClick(view) }
    }

    private fun onVideoCompletion(mp: MediaPlayer) {
        binding.progressBar.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only the presence of IS_FROM_COURSES is checked and its value is ignored: the event is
        // skipped whenever the extra exists.
        if (!intent.hasExtra("IS_FROM_COURSES"))
           Analytics2.logScreen("video")
    }

    private fun onBackClick(view: View) {
        finish()
    }
}
