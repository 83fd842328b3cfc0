package com.galridex.reader.models

/** Where the notes of a recorded live class can be downloaded. */
data class DownloadLiveClassNotesResponse(val pdfUrl: String = "")
