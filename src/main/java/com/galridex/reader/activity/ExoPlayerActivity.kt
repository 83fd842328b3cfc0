/*
 * Hosts a single VideoPlayerFragment in the content view and forwards to it the activity-level
 * events it needs: key presses, back, state saving, permission results and the fullscreen query.
 * The public show and has methods let the options sheet reach the fragment's dialogs through this
 * activity.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.galridex.reader.fragments.VideoPlayerFragment
import com.galridex.reader.fragments.VideoPlayerFragment.WebinarFragmentFactory

/**
 * Plays the video at the intent's data (action com.google.android.exoplayer.demo.action.VIEW, the
 * extras VideoPlayerFragment reads) through VideoPlayerFragment; the player's options sheet
 * (ExoPlayerOptionsSheet) reaches the speed, quality and caption choices through it.
 */
class ExoPlayerActivity : VideoPlayerFragment.Host() {

    /**
     * Kept for getSavedBundle, so the host can hand back the state saved before recreation.
     */
    private var savedBundle: Bundle? = null
    private lateinit var playerFragment: VideoPlayerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedBundle = savedInstanceState
        title = intent.getStringExtra("ITEM_TITLE").orEmpty()
        // The player's Compose controls find this screen's lifecycle through the window, which ends them with it.
        initializeViewTreeOwners()
        // After recreation the fragment manager has already restored the fragment, so that one is
        // reused instead of adding a second.
        playerFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? VideoPlayerFragment
            ?: WebinarFragmentFactory.create().also {
                // commitNow attaches the fragment before onCreate returns, so playerFragment is
                // ready for the callbacks that follow.
                supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
            }
    }

    override fun getSavedBundle(): Bundle? = savedBundle

    override fun hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars and brings them back only
        // briefly on a swipe. The stable layout flags keep the content from resizing as the bars
        // come and go.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun isFullScreenRequested(): Boolean = playerFragment.isFullScreenRequested()

    fun hasQualityOptions(): Boolean = playerFragment.hasQualityOptions()

    fun showSpeedOptions() = playerFragment.onSpeedClick()

    fun showQualityOptions() = playerFragment.showQualityDialog()

    fun showCaptionOptions() = playerFragment.onCaptionsClick()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        playerFragment.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is never called, so leaving the screen is up to the fragment.
        playerFragment.onBackClick()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved after super, so the fragment's state goes into the same bundle.
        playerFragment.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        playerFragment.handlePermissionResult(grantResults)
    }
}
