/*
 * Receives the result of the meeting lookup started by LiveSessionItemAdapter.fetchZoomMeeting. A
 * success opens the Dyte or Zoom live-class screen through the adapter, and an error shows a short
 * localized toast on the adapter's activity.
 */
package livesession.adapter

import android.widget.Toast
import com.galridex.reader.models.ZoomMeetingResponse
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.CourseApi
import resources.StringRes

class LiveSessionActionCallback(
    private val liveSessionType: String?,
    private val adapter: LiveSessionItemAdapter,
    private val liveSessionId: String,
    private val liveSessionTitle: String
) : CourseApi.ZoomMeetingCallback {
    override fun onSuccess(response: ZoomMeetingResponse) {
        // Only the exact type "webinarV2" goes to Dyte. A null, empty or any other type falls back
        // to Zoom.
        if (!liveSessionType.isNullOrEmpty() && liveSessionType == "webinarV2") {
            LiveSessionItemAdapter.launchDyteLiveClass(adapter, liveSessionId, liveSessionTitle, response)
        } else {
            adapter.openZoomLiveClass(liveSessionId, liveSessionTitle, response)
        }
    }

    override fun onError(error: ApiError) {
        Toast.makeText(
            adapter.activity,
            adapter.activity.applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
