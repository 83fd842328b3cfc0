package appstate

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Whether one of the app's activities is started (visible); ApplicationLevel registers it for
 * the activity lifecycle.
 */
object AppForegroundState : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    fun isInForeground(): Boolean = startedActivities > 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
