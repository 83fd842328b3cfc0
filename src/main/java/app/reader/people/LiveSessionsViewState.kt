/*
 * Immutable view state wrapping one nullable live-session result, creatable only inside this
 * module.
 */
package app.reader.people

import com.galridex.reader.home.livesessions.LiveSessionResult

data class LiveSessionsViewState internal constructor(
    val liveSessionResult: LiveSessionResult?
)
