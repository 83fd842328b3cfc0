package com.galridex.reader.models

/** The address of the user's scenes (community) page. */
data class SceneCommunityResponse(val scenesUrl: String? = null)
