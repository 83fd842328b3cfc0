package com.galridex.reader.home.livesessions

import com.galridex.reader.models.DownloadLiveClassNotesResponse

/** Something that happened to a live session. */
sealed class LiveSessionEvent {
    /** The notes of a class were made ready for download. */
    data class NotesDownloaded(val response: DownloadLiveClassNotesResponse) : LiveSessionEvent()
}
