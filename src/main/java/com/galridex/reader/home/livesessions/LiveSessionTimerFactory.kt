package com.galridex.reader.home.livesessions

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.galridex.applicationlevel.ApplicationLevel
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import resources.DrawableRes
import resources.StringRes
import java.util.Locale

/**
 * The status chip, the action button and its label of a live session, from its status, start
 * time, price, registration and recording.
 */
object LiveSessionTimerFactory {

    /** Sets [chip] for the session's state; an upcoming session counts down to its start. */
    fun setupStatusChip(
        recordingEnabled: Boolean?, app: ApplicationLevel, chip: Chip,
        recordingCompleted: Boolean, status: String, startMillis: Long
    ) {
        createTimer(recordingEnabled, app, chip, recordingCompleted, status, startMillis)
    }

    /**
     * Sets the chip like [setupStatusChip] and returns the started countdown of an upcoming
     * session (null when there is none), so the caller can cancel it.
     */
    fun createTimer(
        recordingEnabled: Boolean?, app: ApplicationLevel, chip: Chip,
        recordingCompleted: Boolean, status: String, startMillis: Long
    ): CountDownTimer? {
        chip.visibility = View.VISIBLE
        when {
            recordingCompleted && recordingEnabled == true -> {
                chip.text = app.getLocalizedString(StringRes.recording_available, "recording_available")
                chip.setChipIconResource(DrawableRes.ic_video_recording)
            }
            LiveSessionStatus.fromValue(status) == LiveSessionStatus.LIVE ->
                chip.text = app.getLocalizedString(StringRes.live_now, "live_now")
            LiveSessionStatus.fromValue(status) == LiveSessionStatus.EXPIRED -> {
                chip.text = app.getLocalizedString(StringRes.webinar_lapsed, "webinar_lapsed")
                chip.setChipIconResource(DrawableRes.ic_lapsed_session)
            }
            startMillis > System.currentTimeMillis() -> {
                val timer = object : CountDownTimer(startMillis - System.currentTimeMillis(), 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                        chip.text = app.getLocalizedString(
                            StringRes.starts_in, "starts_in", formatCountdown(millisUntilFinished)
                        )
                    }

                    override fun onFinish() {
                        chip.text = app.getLocalizedString(StringRes.webinar_will_begin_soon, "webinar_will_begin_soon")
                    }
                }
                timer.start()
                return timer
            }
            else -> chip.text = app.getLocalizedString(StringRes.webinar_will_begin_soon, "webinar_will_begin_soon")
        }
        return null
    }

    /**
     * Labels [button] with [getButtonLabel] and hides it and [hurryUpLabel] when there is nothing
     * to do; [notesButton] shows only when the session has whiteboard notes.
     */
    fun setupButtons(
        recordingEnabled: Boolean?, app: ApplicationLevel,
        button: MaterialButton, notesButton: MaterialButton, hurryUpLabel: TextView,
        recordingCompleted: Boolean, whiteboardPdfLink: String?, isPaid: Boolean, registered: Boolean,
        priceLabel: String, status: String, startMillis: Long
    ) {
        val label = getButtonLabel(
            recordingEnabled, app, recordingCompleted, isPaid, registered, priceLabel, status, startMillis
        )
        if (label == app.getLocalizedString(StringRes.hide, "hide")) {
            button.visibility = View.GONE
            hurryUpLabel.visibility = View.GONE
        } else {
            button.text = label
            button.visibility = View.VISIBLE
            hurryUpLabel.visibility = if (registered) View.GONE else View.VISIBLE
        }
        notesButton.text = app.getLocalizedString(StringRes.download_notes, "download_notes")
        notesButton.visibility = if (whiteboardPdfLink.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The action of the session's main button, one of the labels the landing page acts on:
     * an ended session offers its recording (when there is one) or nothing ("hide"); a live or
     * upcoming one offers joining to a registered user, else a paid or free registration.
     */
    fun getButtonLabel(
        recordingEnabled: Boolean?, app: ApplicationLevel, recordingCompleted: Boolean,
        isPaid: Boolean, registered: Boolean, priceLabel: String?, status: String?, startMillis: Long
    ): String {
        val sessionStatus = LiveSessionStatus.fromValue(status)
        val ended = sessionStatus == LiveSessionStatus.EXPIRED || recordingCompleted
        return when {
            ended && !(recordingCompleted && recordingEnabled == true) -> app.getLocalizedString(StringRes.hide, "hide")
            ended && registered -> app.getLocalizedString(StringRes.watch_recording, "watch_recording")
            ended && isPaid -> app.getLocalizedString(StringRes.paid_recording_label, "paid_recording_label", priceLabel)
            ended -> app.getLocalizedString(StringRes.access_free_recording, "access_free_recording")
            registered && (sessionStatus == LiveSessionStatus.LIVE || startMillis in 1..System.currentTimeMillis()) ->
                app.getLocalizedString(StringRes.join_now, "join_now")
            registered -> app.getLocalizedString(StringRes.join_waiting_room, "join_waiting_room")
            isPaid -> app.getLocalizedString(StringRes.paid_registration_label, "paid_registration_label", priceLabel)
            else -> app.getLocalizedString(StringRes.claim_free_seat, "claim_free_seat")
        }
    }

    /** The text of the order sheet shown after a registration whose next action is [buttonLabel]. */
    fun getOrderSheetMessage(app: ApplicationLevel, buttonLabel: String): String =
        if (buttonLabel == app.getLocalizedString(StringRes.watch_recording, "watch_recording")) {
            app.getLocalizedString(StringRes.recording_access_confirmed, "recording_access_confirmed")
        } else {
            app.getLocalizedString(StringRes.seat_confirmed, "seat_confirmed")
        }

    private fun formatCountdown(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
