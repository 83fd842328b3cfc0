/*
 * Plays the audio at an Assets url in a centred, full-width dialog with a play/pause button, a
 * seek bar and a current-time label. onViewCreated reads the arguments set by newInstance and then
 * clicks the button itself, so playback starts as soon as the view exists. togglePlayback builds
 * an ExoPlayer on first use and pauses or resumes it afterwards. A main-thread Handler reposts
 * progressUpdater once a second to move the seek bar. The bar counts whole seconds and converts
 * them to milliseconds when seeking, and the player is released when playback ends or the fragment
 * is destroyed.
 */
package community.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.SeekBar
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.community.media.Analytics2
import app.community.media.ChannelStore
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.galridex.reader.community.Assets
import com.galridex.reader.community.MessageModel
import databinding.DialogPlayAudioBinding
import com.galridex.reader.utility.formatSecondsToClock
import resources.DrawableRes as DrawableIds
import resources.LayoutRes as LayoutIds

class PlayAudioDialogFragment : DialogFragment() {

    private val tag = "PlayAudioDialogFragment"

    lateinit var binding: DialogPlayAudioBinding

    private var message: MessageModel? = null

    private var assets: Assets? = null

    /**
     * Null whenever no playback is set up; only this class can replace it, through togglePlayback
     * and releasePlayer.
     */
    var player: ExoPlayer? = null
        private set

    /**
     * Bound to the main looper so progressUpdater always touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {

        fun newInstance(model: MessageModel?, assets: Assets) : PlayAudioDialogFragment {
            return PlayAudioDialogFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable("MESSAGE", model)
                bundle.putParcelable("ASSETS", assets)
                arguments = bundle
            }
        }
    }

    /**
     * Reads the position in whole seconds, so 65,400 ms shows as progress 65. It reposts itself
     * after 1000 ms only while the player is playing, so pausing or ending stops the loop after
     * one more update.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            player?.let {
                binding.seekBar.progress = (it.currentPosition / 1000).toInt()
                val text = "${formatSecondsToClock((it.currentPosition / 1000).toInt())}"
                binding.currentTimeText.text = text

                if (it.isPlaying) {
                    handler.postDelayed(this, 1000)
                }
            }
        }
    }

    fun releasePlayer() {
        player?.release()
        player = null
    }


    /**
     * Sets the bar's maximum to the duration in whole seconds, or 0 when there is no player, and
     * then runs progressUpdater at once.
     */
    fun startProgressUpdates() {
        binding.seekBar.max = (player?.duration?.div(1000) ?: 0).toInt()
        handler.post(progressUpdater)
    }

    /**
     * Removes any pending progressUpdater run so the bar stops moving.
     */
    fun stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater)
    }

    fun togglePlayback() {
        try {
            // A null player means either the first playback or playback that has ended, so a fresh
            // player is built for the url; a missing url falls back to an empty string.
            if (player == null) {
                releasePlayer()

                player = ExoPlayer
                    .Builder(requireContext())
                    .build()

                player?.volume = 1f

                val url = assets?.url ?: ""
                val mediaItem = MediaItem.fromUri(url)
                player?.setMediaItem(mediaItem)

                player?.prepare()
                binding.playPauseButton.setImageResource(DrawableIds.ic_n_pause_big)
                player?.play()

                player?.addListener(object : Player.Listener {
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        when (playbackState) {
                            ExoPlayer.STATE_IDLE -> {
                                // Player is idle
                                Log.d("ExoPlayer", "Player is idle.")
                            }
                            ExoPlayer.STATE_BUFFERING -> {
                                // Player is buffering
                                Log.d("ExoPlayer", "Player is buffering.")
                            }
                            ExoPlayer.STATE_READY -> {
                                // Player is ready to start playing
                                Log.d("ExoPlayer", "Player is ready to play.")
                                startProgressUpdates()
                            }
                            // Releasing here sets player to null, so the next tap takes the build
                            // branch and starts again from the beginning.
                            ExoPlayer.STATE_ENDED -> {
                                // Playback ended
                                stopProgressUpdates()
                                releasePlayer()
                                binding.seekBar.progress = 0
                                binding.playPauseButton.setImageResource(DrawableIds.ic_n_play_big)
                            }
                            else -> {
                                // Other states
                            }
                        }
                    }
                })
            } else {
                // An existing player is paused or resumed according to isPlaying, and the button
                // icon and progress loop are switched to match.
                if (player?.isPlaying == true) {
                    binding.playPauseButton.setImageResource(DrawableIds.ic_n_play_big)
                    player?.pause()
                    stopProgressUpdates()
                } else {
                    binding.playPauseButton.setImageResource(DrawableIds.ic_n_pause_big)
                    player?.play()
                    startProgressUpdates()
                }
            }
        } catch (ex: Exception) {
            // Any exception is only printed, so the button and player stay as they were at the
            // step that failed.
            ex.printStackTrace()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before the dialog's content is set, and that
        // happens later in the fragment lifecycle.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        val wmlp = dialog.window?.attributes

        wmlp?.gravity = Gravity.CENTER

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding =
            DataBindingUtil.inflate(inflater, LayoutIds.dialog_play_audio, container, false)

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the player here keeps playback from outliving the dialog.
        releasePlayer()

        Analytics2.logScreen("audio")
    }

    override fun onStart() {
        super.onStart()

        // Applies the full-width, transparent-window settings again now that the dialog is being
        // shown.
        val dialog = dialog

        if (dialog != null) {
            dialog.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        message = arguments?.getParcelable("MESSAGE")
        assets = arguments?.getParcelable("ASSETS")

        if ((assets == null) || (message == null)) {
            dismiss()
        }

        binding.playPauseButton.setOnClickListener {
            togglePlayback()
        }

        // Runs togglePlayback straight away, so the dialog begins playing without a tap.
        binding.playPauseButton.performClick()

        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek the player, since updates from progressUpdater arrive with
                // fromUser false; a progress of 30 seconds seeks to 30,000 ms.
                if (fromUser) {
                    player?.seekTo(progress * 1000.toLong())
                }
            }

            // Playback pauses while the thumb is dragged and resumes on release, even if it was
            // paused before the drag.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                player?.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                player?.play()
            }
        })
    }
}
