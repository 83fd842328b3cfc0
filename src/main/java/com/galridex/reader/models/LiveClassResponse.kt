package com.galridex.reader.models

/** A live class: the participant's meeting token and the class's state ([resource]). */
class LiveClassResponse {
    var mobileParticipantAuthToken: String? = null
    var resource: LiveClassResource? = null
}
