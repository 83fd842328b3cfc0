package com.galridex.reader.home.livesessions

import com.galridex.reader.models.LiveSessionModel

/**
 * The outcome of loading one live session for the landing page.
 */
sealed class LiveSessionResult {
    object Loading : LiveSessionResult()
    data class Success(val liveSessionModel: LiveSessionModel) : LiveSessionResult()
    object Empty : LiveSessionResult()
}
