/*
 * Gson fills these mutable fields from a live-class answer, and any absent key leaves its field
 * null.
 */
package com.galridex.reader.models

/** A live class: the participant's meeting token, the class's state ([resource]) and the seconds until it starts. */
class LiveClassResponse {
    var mobileParticipantAuthToken: String? = null
    var resource: LiveClassResource? = null
    var timeToLive: Long? = null
}
