// Stand-in for the Dyte UI kit: its setup (builder, info, config) and the design tokens its views use.
package uikitsetup

import android.app.Activity
import android.graphics.Color
import meeting.MeetingClient
import meetingmodels.MeetingInfo

class FeatureToggle(val enabled: Boolean)

class FeatureConfig(vararg val toggles: FeatureToggle)

class UiKitConfig(val features: FeatureConfig)

class UiKitInfo(val activity: Activity, val meetingInfo: MeetingInfo, val config: UiKitConfig)

/** Colours the kit's views are drawn with. */
class DesignTokens(
    val background: Int = Color.parseColor("#1F1F1F"),
    val onBackground: Int = Color.WHITE,
    val brand: Int = Color.parseColor("#2160FD")
)

/** One built kit: the meeting client and the tokens of this meeting's screens. */
class UiKit internal constructor(info: UiKitInfo) {
    val meeting = MeetingClient(info.meetingInfo)

    val designTokens = DesignTokens()
}

/** Builds the kit for a meeting; the last one built is the instance the kit's screens use. */
object UiKitBuilder {
    private var instance: UiKit? = null

    @JvmStatic
    fun build(info: UiKitInfo): UiKit = UiKit(info).also { instance = it }

    @JvmStatic
    fun getInstance(): UiKit = checkNotNull(instance) { "UiKitBuilder.build has not been called" }
}
