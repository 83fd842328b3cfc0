package com.galridex.reader.models

/** Time added to a running poll: its new end ([endEpoch], ms). */
data class PollAddTime(val endEpoch: Long = 0)
