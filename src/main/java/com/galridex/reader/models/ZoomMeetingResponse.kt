package com.galridex.reader.models

/** How to join a live session: the meeting's address and the credentials of its SDK. */
data class ZoomMeetingResponse(
    val url: String? = null,
    val meetingId: String? = null,
    val meetingPassword: String? = null,
    val jwtToken: String? = null,
    val sdkkey: String? = null,
    val sdksecret: String? = null,
    val dyteAuthToken: String? = null
)
