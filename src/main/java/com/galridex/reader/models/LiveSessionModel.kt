package com.galridex.reader.models

/** A live session (webinar) as its landing page shows it. */
data class LiveSessionModel(
    val title: String? = null,
    val description: String? = null,
    val type: String? = null,
    val coverPath: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val sessionStatus: String? = null,
    val isPaid: Boolean? = null,
    val price: Double? = null,
    val mrp: Double? = null,
    val currency: String? = null,
    val isFinancialCreator: Boolean? = null,
    val recordingEnabled: Boolean? = null,
    val userRegistered: Boolean? = null,
    val batchLimit: Boolean? = null,
    val batchSize: Int? = null,
    val registrations: Int = 0,
    val zoomResource: ZoomResource? = null,
    val outcomes: ArrayList<Outcome>? = null,
    val testimonials: ArrayList<Testimonial>? = null,
    val hosts: ArrayList<Host>? = null,
    val id: String? = null
)

/** The meeting behind a live session: whether its recording is ready, and its whiteboard notes. */
data class ZoomResource(
    val recordingCompleted: Boolean? = null,
    val whiteboardPDFLink: String? = null
)

/** One thing a live session teaches: an icon code and a line of text. */
data class Outcome(
    val icon: String? = null,
    val text: String? = null
)
