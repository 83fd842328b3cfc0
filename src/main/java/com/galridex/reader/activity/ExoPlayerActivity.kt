package com.galridex.reader.activity

import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the video at the intent's data (a recording's HLS address), titled by ITEM_TITLE, with the
 * platform's video view.
 */
class ExoPlayerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("ITEM_TITLE").orEmpty()
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        intent.data?.let {
            videoView.setVideoURI(it)
            videoView.start()
        }
    }
}
