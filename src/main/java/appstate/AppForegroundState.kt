/*
 * Counts started activities and live AudioRoomsActivity instances from the activity lifecycle
 * callbacks. isInForeground is true while any activity is between onStart and onStop. isForeground
 * is true while at least one AudioRoomsActivity has been created and not yet destroyed.
 */
package appstate

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.community.activities.AudioRoomsActivity

/**
 * Whether one of the app's activities is started (visible), and whether an audio room is in
 * progress (an AudioRoomsActivity is created and not yet destroyed); ApplicationLevel registers it
 * for the activity lifecycle.
 */
object AppForegroundState : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0
    private var openAudioRooms = 0

    /**
     * True while any activity is between onStart and onStop.
     */
    fun isInForeground(): Boolean = startedActivities > 0

    /** An audio room is in progress: home's community tab goes back to it. */
    fun isForeground(): Boolean = openAudioRooms > 0

    override fun onActivityStarted(activity: Activity) {
        // A count, rather than a flag, stays right across screen changes. When A opens B, B starts
        // before A stops, so the count goes 1, 2, 1 and never touches zero.
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        // Floored at zero, so a stop without a matching start cannot push the count negative.
        if (startedActivities > 0) startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Counted at creation and not at start, so the room stays in progress while its screen is
        // in the background.
        if (activity is AudioRoomsActivity) openAudioRooms++
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AudioRoomsActivity && openAudioRooms > 0) openAudioRooms--
    }
}
