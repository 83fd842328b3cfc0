/*
 * Gson fills data from the response body, and SerializedName maps its visibility_mapping key onto
 * visibilityMapping.
 */
package com.galridex.reader.models

import com.google.gson.annotations.SerializedName

/** Which AI bot is shown to logged-in and logged-out users (ai/avatar/by-visibility). */
data class GraphyAiResponse(val data: GraphyAiData? = null)

data class GraphyAiData(
    @SerializedName("visibility_mapping") val visibilityMapping: VisiBilityMapping? = null
)
